/*
 * Builds a JSON:API-style body of type app-events, with the event type and service as attributes
 * and an optional name and parameters. It sends the body with the authorisation through
 * NetworkManager.createAppEvent, whose listener hears the result.
 */
package com.brarilia.common.authentication.oauth2.controller

import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import org.json.JSONObject

/**
 * Sends an event of this app (by service) to the account backend.
 */
class AppEventsController {

    fun createEvent(authorisation: String, eventType: String, service: String, name: String?, params: JSONObject?,
                    appInstanceId: String?, listener: NetworkResultListener) {
        // putOpt skips a null name or params, so those keys are absent rather than null.
        val attributes = JSONObject()
                .put(OauthParams.EVENT_TYPE, eventType)
                .put(OauthParams.SERVICE, service)
                .putOpt(OauthParams.NAME, name)
                .putOpt(OauthParams.PARAMETERS, params)
        val data = JSONObject().put(OauthParams.TYPE, "app-events").put(OauthParams.ATTRIBUTES, attributes)
        // Without an app instance id, the relationships key is left out entirely.
        appInstanceId?.let {
            data.put(OauthParams.RELATIONSHIPS, JSONObject().put(OauthParams.APP_INSTANCE, NetworkManager.relation("app-instances", it)))
        }
        NetworkManager.createAppEvent(authorisation, JSONObject().put(OauthParams.DATA, data), listener)
    }
}
