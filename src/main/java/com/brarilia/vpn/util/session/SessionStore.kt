package com.brarilia.vpn.util.session

import android.preference.PreferenceManager
import com.brarilia.vpn.BrariliaVPNApplication
import java.util.UUID

object SessionStore {

    /** This installation's id, made on first use. */
    fun getGuid(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(BrariliaVPNApplication.instance)
        return prefs.getString("session_guid", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("session_guid", it).apply()
        }
    }
}
