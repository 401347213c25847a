/*
 * Turns the reply of an access token migration request into stored tokens and a
 * RefreshTokenListener callback. The isRegistered flag picks the parser: a registered account's
 * reply fills the permanent token, and any other reply fills the anonymous token. Either way the
 * token is written into the shared dataHolder before the listener is handed that same holder.
 * Network failures skip parsing and are passed straight on.
 */
package com.brarilia.oauth2.controller

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.utils.JsonParser
import org.json.JSONObject

/**
 * Handles the result of the access token migration request.
 *
 * @property controller - current controller
 */
class MigrateAccessTokenListener(private val controller: MigrationController,
                                 private val isRegistered: Boolean,
                                 private val dataHolder: OAuthDataHolder,
                                 private val refreshTokenListener: RefreshTokenListener) : NetworkResultListener {

    override fun executeOnSuccess(response: JSONObject) {
        Log.d(controller.TAG, "refresh token executeOnSuccess ")
        if (isRegistered) {
            //save permanent access token
            JsonParser.parseToken(response, dataHolder)
            // A reply that parses without a permanent token counts as a failure, reported with a
            // null error because no network error exists.
            if (dataHolder.permanentAccessToken != null && !dataHolder.permanentAccessToken.isEmpty()) {
                refreshTokenListener.onRefreshTokenSuccess(dataHolder)
            } else {
                refreshTokenListener.onRefreshTokenError(null)
            }
        } else {
            //save anonymous access token
            JsonParser.parseAnonymToken(response, dataHolder)
            // This branch has no token check, so it reports success whatever the parse produced.
            refreshTokenListener.onRefreshTokenSuccess(dataHolder)
        }
    }

    override fun executeOnError(error: VolleyError) {
        Log.d(controller.TAG, "refresh token executeOnError ")
        refreshTokenListener.onRefreshTokenError(error)
    }
}
