package com.brarilia.vpn.util

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * The app's settings, in the default shared preferences.
 */
object AppPreferences {
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_REGION_CHANGE_COUNT = "region_change_count"
    private const val KEY_SELECTED_HOST_ADDRESS = "selected_host_address"
    private const val KEY_LAST_CONNECTED_HOST_ID = "last_connected_host_id"
    private const val KEY_PURCHASE_DATA = "purchase_data"
    private const val DEFAULT_BASE_URL = "https://api.brarilia.com/"

    private fun prefs(context: Context): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /** The VPN API's base URL; the setting points it elsewhere (e.g. at a stand-in). */
    @JvmStatic
    fun getBaseUrl(context: Context): String = prefs(context).getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL

    @JvmStatic
    fun getRegionChangeCount(context: Context): Int = prefs(context).getInt(KEY_REGION_CHANGE_COUNT, 0)

    @JvmStatic
    fun setRegionChangeCount(context: Context, count: Int) {
        prefs(context).edit().putInt(KEY_REGION_CHANGE_COUNT, count).apply()
    }

    @JvmStatic
    fun getSelectedHostAddress(context: Context): String = prefs(context).getString(KEY_SELECTED_HOST_ADDRESS, null) ?: ""

    @JvmStatic
    fun setSelectedHostAddress(context: Context, address: String) {
        prefs(context).edit().putString(KEY_SELECTED_HOST_ADDRESS, address).apply()
    }

    @JvmStatic
    fun getLastConnectedHostId(context: Context): String = prefs(context).getString(KEY_LAST_CONNECTED_HOST_ID, null) ?: ""

    @JvmStatic
    fun setLastConnectedHostId(context: Context, id: String) {
        prefs(context).edit().putString(KEY_LAST_CONNECTED_HOST_ID, id).apply()
    }

    /** The store purchase, as JSON ("{}" when there is none). */
    @JvmStatic
    fun getPurchaseData(context: Context): String = prefs(context).getString(KEY_PURCHASE_DATA, null) ?: "{}"
}
