package com.brarilia.vpn.util.auth

import android.content.Context
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.utils.OAuthApiUtils

/**
 * Sets up the account client for this app: an anonymous session is created with the backend
 * unless the session store already holds one.
 */
object OauthInit {

    const val CLIENT_SECRET = "vpn-android"
    const val PARTNER = "brarilia"
    const val APP_ACRONYM = "vpn"

    fun init(context: Context, listener: OauthInitListener) {
        OAuthApiUtils.initClientOauth(
                context = context,
                isUserAlreadyRegistered = false,
                clientSecret = CLIENT_SECRET,
                partner = PARTNER,
                appAcronym = APP_ACRONYM,
                dataHolder = SessionStore,
                oauthInitListener = listener)
    }
}
