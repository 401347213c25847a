package com.brarilia.vpn.util

import android.content.Context
import android.preference.PreferenceManager

/**
 * The VPN's own values in the default shared preferences.
 */
object BrariliaVpnPrefs {

    const val KEY_LAST_VPN_USAGE = "last_vpn_usage"

    /** When the VPN was last used, in milliseconds since the epoch; 0 when it never was. */
    fun getLastVpnUsage(context: Context): Long =
        PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_VPN_USAGE, 0L)

    fun setLastVpnUsage(context: Context, time: Long) =
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_VPN_USAGE, time).apply()
}
