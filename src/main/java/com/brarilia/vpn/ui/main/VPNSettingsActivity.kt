/*
 * Lists the last connected VPN profile's server, port and protocol, one 16sp text line each, on
 * the shared info-list layout. When there is no such profile, a single no-profile line is shown
 * instead.
 */
package com.brarilia.vpn.ui.main

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brarilia.vpn.R
import de.blinkt.openvpn.core.ProfileManager

/**
 * The VPN settings of the older main screen: the server, port and protocol of the VPN profile in use.
 */
class VPNSettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_settings)
        setContentView(R.layout.activity_info_list)
        val lines = findViewById<LinearLayout>(R.id.info_lines)
        val profile = ProfileManager.getLastConnectedProfile(this, false)
        // The protocol reads UDP when the profile's mUseUdp is true and TCP otherwise.
        val texts = if (profile == null) listOf(getString(R.string.vpn_settings_no_profile)) else listOf(
                getString(R.string.vpn_settings_server, profile.mServerName),
                getString(R.string.vpn_settings_port, profile.mServerPort),
                getString(R.string.vpn_settings_protocol, if (profile.mUseUdp) "UDP" else "TCP"))
        // The lines are built once in onCreate, so they do not follow a profile change while the
        // screen stays open.
        texts.forEach { lines.addView(TextView(this).apply { text = it; textSize = 16f }) }
    }
}
