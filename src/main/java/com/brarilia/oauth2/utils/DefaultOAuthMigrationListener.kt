package com.brarilia.oauth2.utils

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.OauthInitListener

/**
 * Ends the OAuth set-up with the result of an old account's migration.
 */
class DefaultOAuthMigrationListener(private val oauthInitListener: OauthInitListener) : OAuthMigrationListener {

    override fun oauthMigrationListenerSuccess(accessToken: String) {
        oauthInitListener.onInitSuccess()
    }

    override fun oauthMigrationListenerError(error: VolleyError, step: String) {
        oauthInitListener.onInitError(error, step)
    }
}
