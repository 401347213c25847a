package com.brarilia.vpn.util

import android.content.Context
import android.content.SharedPreferences
import com.brarilia.vpn.v2.repository.vo.Traffic

/**
 * Keeps the user's traffic allowance (limit and used bytes, as last synced with the VPN API) in
 * preferences, so it is known before the next sync.
 */
class TrafficController(private val prefs: SharedPreferences) {

    val limit: Long
        get() = prefs.getLong(KEY_LIMIT, 0L)

    val used: Long
        get() = prefs.getLong(KEY_USED, 0L)

    fun update(traffic: Traffic) {
        prefs.edit().putLong(KEY_LIMIT, traffic.limit).putLong(KEY_USED, traffic.used).apply()
    }

    companion object {
        private const val PREFS = "v2_traffic"
        private const val KEY_LIMIT = "traffic_limit"
        private const val KEY_USED = "traffic_used"

        fun fromContext(context: Context): TrafficController =
                TrafficController(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE))
    }
}
