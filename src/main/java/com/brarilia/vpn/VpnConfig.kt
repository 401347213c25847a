package com.brarilia.vpn

import android.content.Context
import org.json.JSONObject

/**
 * The server and credentials of an OpenVPN connection, as the Flutter side sends them.
 */
data class VpnConfig(
    val server: String,
    val userName: String,
    val password: String
)

private const val VPN_CONFIG_PREFERENCES = "BrariliaVPNSharedPreferences"
private const val VPN_CONFIG_KEY = "vpnConfig"

/** Keeps the last connection config (the JSON text from the Flutter side). */
fun saveConfig(config: String, context: Context) {
    context.getSharedPreferences(VPN_CONFIG_PREFERENCES, Context.MODE_PRIVATE)
        .edit().putString(VPN_CONFIG_KEY, config).apply()
}

/** The last saved connection config, or "" when none was saved. */
fun getConfig(context: Context): String =
    context.getSharedPreferences(VPN_CONFIG_PREFERENCES, Context.MODE_PRIVATE)
        .getString(VPN_CONFIG_KEY, "") ?: ""

/** Reads {"server": ..., "username": ..., "password": ...} from the config JSON. */
fun parseConfig(config: String): VpnConfig {
    val json = JSONObject(config)
    return VpnConfig(json.getString("server"), json.getString("username"), json.getString("password"))
}
