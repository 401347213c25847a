package com.brarilia.vpn.ui.start

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brarilia.vpn.R

/**
 * Asks a user who already has an (anonymous) account to accept the updated terms.
 */
class GdprUpdateFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gdpr_update, container, false)
        view.findViewById<View>(R.id.gdpr_accept).setOnClickListener { GdprWelcomeFragment.accept(this, "GDPR Update Accepted") }
        return view
    }
}
