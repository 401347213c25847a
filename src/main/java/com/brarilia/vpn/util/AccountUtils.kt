package com.brarilia.vpn.util

import android.content.Context
import android.preference.PreferenceManager

object AccountUtils {

    /** The signed-in user's email, empty when nobody is signed in. */
    @JvmStatic
    fun getEmail(context: Context): String =
            PreferenceManager.getDefaultSharedPreferences(context).getString("account_email", null) ?: ""
}
