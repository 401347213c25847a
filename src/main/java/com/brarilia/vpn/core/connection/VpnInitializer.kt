package com.brarilia.vpn.core.connection

import android.content.Context
import com.brarilia.vpn.v2.repository.vo.Host
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VPNLaunchHelper

/**
 * Sets up the VPN engine for the main screen: one engine profile for the host in use.
 */
object VpnInitializer {

    private var profile: VpnProfile? = null

    /** Makes the engine's profile store ready. */
    fun initialize(context: Context) {
        ProfileManager.getInstance(context)
    }

    /** Drops the profile of the host in use, so the next connect makes one for the new host. */
    fun release(context: Context) {
        profile?.let { ProfileManager.getInstance(context).removeProfile(context, it) }
        profile = null
    }

    /** Starts the engine towards [host] and gives the profile it runs. */
    fun connect(context: Context, host: Host): VpnProfile {
        val current = profile?.takeIf { it.mServerName == host.host && it.mName == host.name }
                ?: (host.uuid?.let { ProfileManager.get(context, it) }?.takeIf { it.mServerName == host.host && it.mName == host.name })
                ?: VpnProfile(host.name).apply {
                    mServerName = host.host
                    host.port?.let { mServerPort = it }
                    mUseUdp = host.protocol != "tcp"
                }
        ProfileManager.getInstance(context).addProfile(current)
        profile = current
        VPNLaunchHelper.startOpenVpn(current, context)
        return current
    }
}
