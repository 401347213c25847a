package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

/**
 * Result of an access token refresh or migration.
 */
interface RefreshTokenListener {
    fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder)
    fun onRefreshTokenError(error: VolleyError?)
}
