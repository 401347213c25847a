package com.brarilia.vpn.ui.start

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.vpn.R
import com.brarilia.vpn.core.tracking.EventTracker
import com.brarilia.vpn.ui.splash.SplashActivity

/**
 * Asks a new user for their consent; accepting stores it and lets the splash go on.
 */
class GdprWelcomeFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_gdpr_welcome, container, false)
        view.findViewById<View>(R.id.gdpr_accept).setOnClickListener { accept(this, "GDPR Welcome Accepted") }
        return view
    }

    companion object {
        /** Stores the consent time under USER_CONSENT and continues the splash. */
        internal fun accept(fragment: Fragment, event: String) {
            val splash = fragment.activity as SplashActivity
            SharedPreferencesUtilities.putLong(splash, SplashActivity.USER_CONSENT, System.currentTimeMillis())
            EventTracker.track(event)
            splash.initSettings()
        }
    }
}
