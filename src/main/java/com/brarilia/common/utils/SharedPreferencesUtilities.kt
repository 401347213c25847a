package com.brarilia.common.utils

import android.content.Context
import android.preference.PreferenceManager

object SharedPreferencesUtilities {

    @JvmStatic
    fun getString(context: Context, key: String): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString(key, null) ?: ""
}
