package com.brarilia.vpn.util

import android.content.Context

/**
 * Switches of the app, kept by name in their own preferences; a switch never set is off.
 */
object FeatureFlags {

    private const val PREFS_NAME = "feature_flags"

    @JvmStatic
    fun isEnabled(context: Context, name: String): Boolean =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(name, false)

    /** Whether the main screen's licence request asks for the feature set of this client. */
    fun isEnabled(): Boolean = true
}
