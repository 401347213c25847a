package com.brarilia.vpn.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The licence the VPN runs under, kept in the app's storage: its expiry, the traffic limit of a
 * free licence and the traffic used. Without a stored, unexpired licence the user has none.
 */
class LicenseType private constructor(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @JvmField var sessionTraffic: Long = 0
    @JvmField var limitThread: Thread? = null
    @JvmField var limitBoundExceeded: Boolean = false

    fun hasLicense(): Boolean = prefs.getLong(LICENSE_EXPIRATION, 0L) > System.currentTimeMillis()

    fun getStoredTraffic(): Long = prefs.getLong(VPN_TRAFFIC_USED, 0L)

    fun getTrafficLimit(): Long = prefs.getLong(TRAFFIC_LIMIT, DEFAULT_TRAFFIC_LIMIT)

    fun putLong(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    companion object {
        private const val PREFS_NAME = "BrariliaVPNLicense"
        const val VPN_TRAFFIC_USED = "vpn_traffic_used"
        const val TRAFFIC_LIMIT = "traffic_limit"
        const val LICENSE_EXPIRATION = "license_expiration"
        const val BOUND_TRAFFIC_LIMIT: Long = 10L * 1024 * 1024
        private const val DEFAULT_TRAFFIC_LIMIT: Long = 500L * 1024 * 1024

        private var instance: LicenseType? = null

        /** One instance per process, so the session's traffic fields are shared. */
        @JvmStatic
        @Synchronized
        fun get(context: Context): LicenseType =
                instance?.takeIf { it.context === context.applicationContext }
                        ?: LicenseType(context.applicationContext).also { instance = it }

        @JvmStatic
        fun getInstance(context: Context): LicenseType = get(context)

        /** The licence type the VPN API gives a paid licence. */
        @JvmStatic
        fun proType(): String = "pro"
    }
}
