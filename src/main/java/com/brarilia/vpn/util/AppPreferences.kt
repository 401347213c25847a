package com.brarilia.vpn.util

import android.content.Context
import android.content.SharedPreferences
import com.brarilia.common.backend.Backend
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.util.auth.SessionStore

/**
 * The app's own settings: onboarding state, the hosts used, the VPN API base URL.
 */
object AppPreferences {

    private const val PREFS_NAME = "BrariliaVPNAppPreferences"
    private const val FTU_COMPLETED = "ftu_completed"
    private const val FIRST_RUN_DONE = "first_run_done"
    private const val LAST_USED_HOST = "last_used_host"
    private const val LAST_CONNECTED_HOST_ID = "last_connected_host_id"
    private const val SELECTED_HOST_ADDRESS = "selected_host_address"
    private const val REGION_CHANGE_COUNT = "region_change_count"
    private const val PURCHASE_DATA = "purchase_data"
    private const val BASE_URL = "base_url"

    private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isFtuCompleted(context: Context): Boolean = prefs(context).getBoolean(FTU_COMPLETED, false)

    fun setFtuCompleted(context: Context) {
        prefs(context).edit().putBoolean(FTU_COMPLETED, true).apply()
    }

    /** True until the first run has been marked done (the onboarding has started once). */
    fun isFirstRun(context: Context): Boolean = !prefs(context).getBoolean(FIRST_RUN_DONE, false)

    fun setFirstRunDone(context: Context) {
        prefs(context).edit().putBoolean(FIRST_RUN_DONE, true).apply()
    }

    /** An active user has connected the VPN at least once. */
    fun isActive(): Boolean = prefs(BrariliaVPNApplication.instance).getString(LAST_CONNECTED_HOST_ID, "")!!.isNotEmpty()

    @JvmStatic
    fun getLastUsedHost(context: Context): String = prefs(context).getString(LAST_USED_HOST, "")!!

    fun getSelectedHostAddress(context: Context): String = prefs(context).getString(SELECTED_HOST_ADDRESS, "")!!

    fun setSelectedHostAddress(context: Context, host: String) {
        prefs(context).edit().putString(SELECTED_HOST_ADDRESS, host).putString(LAST_USED_HOST, host).apply()
    }

    fun setLastConnectedHostId(context: Context, id: String) {
        prefs(context).edit().putString(LAST_CONNECTED_HOST_ID, id).apply()
    }

    fun getRegionChangeCount(context: Context): Int = prefs(context).getInt(REGION_CHANGE_COUNT, 0)

    fun setRegionChangeCount(context: Context, count: Int) {
        prefs(context).edit().putInt(REGION_CHANGE_COUNT, count).apply()
    }

    /** The purchase data as JSON, "{}" when nothing was bought. */
    fun getPurchaseData(context: Context): String = prefs(context).getString(PURCHASE_DATA, "{}")!!

    /** The device is registered once the backend has given it an id. */
    fun isDeviceRegistered(context: Context): Boolean = SessionStore.getOEdeviceId().isNotEmpty()

    /** The user document the account backend last answered with, "" before there is one. */
    fun getUserJson(context: Context): String = SessionStore.getUserData()

    /** The VPN API base URL: the stored setting, else the backend's REST URL. */
    fun getBaseUrl(context: Context): String = prefs(context).getString(BASE_URL, null) ?: Backend.REST_BACKEND_URL
}
