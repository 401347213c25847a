package com.brarilia.oauth2.utils

import android.content.Context

/**
 * Settings of the account client kept on the device.
 */
object OAuthGeneralPrefs {

    private const val PREFS = "oauth_general_prefs"
    private const val PARTNER_ID = "partner_id"

    /** The partner stored for this install, or null to use the one the client was set up with. */
    fun getPartnerId(context: Context): String? =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(PARTNER_ID, null)
}
