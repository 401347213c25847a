/*
 * Builds a "device-events" JSON:API document and posts it through NetworkManager. The event type,
 * hardware id and parameters are its attributes, and the device is its relationship.
 */
package com.brarilia.oauth2.controller

import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import org.json.JSONObject
import java.util.HashMap

/**
 * Sends an event about this device to the account backend.
 */
class DeviceEventController {

    /**
     * authorisation is passed on unchanged, unlike in TransactionsController, which wraps its
     * token with OAuthApiUtils.getAuthorisation. The parameters map is copied into a nested JSON
     * object.
     */
    fun createDeviceEvent(authorisation: String, eventType: String, deviceId: String, hardwareId: String,
                          parameters: HashMap<String, String>, listener: NetworkResultListener) {
        val attributes = JSONObject()
                .put(OauthParams.EVENT_TYPE, eventType)
                .put(OauthParams.HARDWARE_ID, hardwareId)
                .put(OauthParams.PARAMETERS, JSONObject(parameters))
        val data = JSONObject().put(OauthParams.TYPE, "device-events").put(OauthParams.ATTRIBUTES, attributes)
                .put(OauthParams.RELATIONSHIPS, JSONObject().put(OauthParams.DEVICE, NetworkManager.relation(OauthParams.TYPE_DEVICES, deviceId)))
        NetworkManager.createDeviceEvent(authorisation, JSONObject().put(OauthParams.DATA, data), listener)
    }
}
