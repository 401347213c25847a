package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

/**
 * Result of migrating an old account: the access token used, or an error with the step it failed in.
 */
interface OAuthMigrationListener {
    fun oauthMigrationListenerSuccess(accessToken: String)
    fun oauthMigrationListenerError(error: VolleyError, step: String)
}
