package com.brarilia.vpn.util.wireguard

import android.app.Activity
import android.preference.PreferenceManager
import com.brarilia.wglib.WireguardUtil
import timber.log.Timber

/**
 * Connects the WireGuard tunnel through the host's config server, with the device id and the
 * authentication the main screen stored when it last connected.
 */
object WireguardConnector {

    private const val AUTH_PATH = "/v1/wg/auth"

    @JvmStatic
    fun connect(host: String, activity: Activity) {
        if (host.isEmpty()) {
            Timber.w("no WireGuard host to connect to")
            return
        }
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        val url = if (host.contains("://")) host else "https://$host$AUTH_PATH"
        WireguardUtil(activity.applicationContext).wireguardConnect(url,
                preferences.getString("device_id", "") ?: "", preferences.getString("authentication", "") ?: "",
                activity, activity.applicationContext)
    }
}
