package com.brarilia.vpn.ui.main

import android.app.AlertDialog
import android.net.VpnService
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.brarilia.vpn.R
import com.brarilia.vpn.core.VpnConnector
import de.blinkt.openvpn.core.ProfileManager

/**
 * One connection state of the older main screen: its picture, its words and the location (the
 * VPN profile) in use. "Change location" offers the stored VPN profiles and connects the chosen one.
 */
abstract class FragmentBase(@StringRes private val stateText: Int, @DrawableRes private val stateImage: Int) : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_vpn_state, container, false)
        view.findViewById<ImageView>(R.id.vpn_state_image).setImageResource(stateImage)
        view.findViewById<TextView>(R.id.vpn_state_text).setText(stateText)
        val profile = ProfileManager.getLastConnectedProfile(requireContext(), false)
        view.findViewById<TextView>(R.id.vpn_state_location).text = profile?.name ?: getString(R.string.vpn_location_none)
        return view
    }

    fun changeLocation() {
        val activity = requireActivity()
        val profiles = ProfileManager.getInstance(activity).profiles.sortedBy { it.name }
        AlertDialog.Builder(activity)
                .setTitle(R.string.change_location_title)
                .setItems(profiles.map { it.name }.toTypedArray()) { _, which ->
                    val permission = VpnService.prepare(activity)
                    if (permission != null) {
                        // The system asks the user first; the location is chosen again afterwards.
                        activity.startActivity(permission)
                    } else {
                        VpnConnector.connect(activity, profiles[which].uuidString)
                    }
                }
                .show()
    }
}
