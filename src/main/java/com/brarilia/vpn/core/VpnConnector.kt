package com.brarilia.vpn.core

import android.app.Activity
import com.brarilia.vpn.service.BrariliaOpenVpnService
import de.blinkt.openvpn.core.ProfileManager
import timber.log.Timber

/**
 * Starts the OpenVPN engine with a stored profile, as the app's own VPN service (which follows the
 * engine's states for the app's screens).
 */
class VpnConnector {

    companion object {
        /** Starts the profile with this UUID; without one, the profile last connected. */
        fun connect(activity: Activity, profileUuid: String?) {
            val profile = if (profileUuid.isNullOrEmpty()) ProfileManager.getLastConnectedProfile(activity, false)
            else ProfileManager.get(activity, profileUuid)
            if (profile == null) {
                Timber.w("no VPN profile %s", profileUuid)
                return
            }
            activity.startService(profile.getStartServiceIntent(activity).setClass(activity, BrariliaOpenVpnService::class.java))
        }
    }
}
