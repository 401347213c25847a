package com.brarilia.common.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Small typed access to the app's shared preferences.
 */
object PrefsUtil {

    private const val PREFS_NAME = "com.brarilia.common.utils.PrefsUtil"

    private fun prefs(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(context: Context, key: String): String = prefs(context).getString(key, "") ?: ""

    @JvmStatic
    fun getLong(context: Context, key: String): Long = prefs(context).getLong(key, 0L)

    @JvmStatic
    fun putLong(context: Context, key: String, value: Long) {
        prefs(context).edit().putLong(key, value).apply()
    }

    /** A consent is stored as the time it was given, so any stored time counts as consent. */
    @JvmStatic
    fun hasConsent(context: Context, key: String): Boolean = getLong(context, key) > 0L
}
