/*
 * Every builder fills an attributes object, and for app instances also a relationships object,
 * then hands both to document(), which wraps them as {"data": {type, id, attributes,
 * relationships}}. The object keeps no state between calls, and each call returns a new
 * JSONObject. Only getCreateAppInstanceJson ever supplies relationships.
 */
package com.brarilia.oauth2.utils

import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import org.json.JSONObject

/**
 * Builds the JSON:API request bodies of the account backend. Values left null are left out.
 */
object JsonApiGenerator {

    private const val TYPE_APP_INSTANCES = "app-instances"
    private const val TYPE_USERS = "users"

    /**
     * An app instance: the app (by acronym) of a user on a device. Called with no arguments it is
     * the "still active" update of an existing instance.
     */
    fun getCreateAppInstanceJson(email: String? = null,
                                 deviceId: String? = null,
                                 appAcronym: String? = null,
                                 userId: String? = null,
                                 licenceId: String? = null,
                                 fcmToken: String? = null,
                                 appVersion: String? = null): JSONObject {
        // STATE goes in with put, not putOpt, so it is present in every app-instance body, even
        // one built from all-null arguments.
        val attributes = JSONObject()
                .put(OauthParams.STATE, OauthParams.STATE_ACTIVE)
                .putOpt(OauthParams.EMAIL, email)
                .putOpt(OauthParams.REG_ID, fcmToken)
                .putOpt(OauthParams.APP_VERSION, appVersion)
        val relationships = JSONObject()
        // Each relationship is added only when its id is non-null; with just deviceId and userId
        // set, the body gets device and user relations and no app or licence entry.
        deviceId?.let { relationships.put(OauthParams.DEVICE, NetworkManager.relation(OauthParams.TYPE_DEVICES, it)) }
        userId?.let { relationships.put(OauthParams.USER, NetworkManager.relation(TYPE_USERS, it)) }
        // The app relation uses the acronym as its id.
        appAcronym?.let { relationships.put(OauthParams.APP, NetworkManager.relation("apps", it)) }
        licenceId?.let { relationships.put(OauthParams.LICENSE, NetworkManager.relation(OauthParams.TYPE_LICENSES, it)) }
        // The id is null, so the data object gets no id member; document() drops the relationships
        // object again if no id was given.
        return document(TYPE_APP_INSTANCES, null, attributes, relationships)
    }

    /**
     * A partial device update: appVersion is always written, while a null osVersion or
     * mobileCountryCode is left out rather than sent as JSON null.
     */
    fun getUpdateDeviceJson(deviceId: String, osVersion: String?, appVersion: String, mobileCountryCode: String?): JSONObject {
        val attributes = JSONObject()
                .putOpt(OauthParams.OS_VERSION, osVersion)
                .put(OauthParams.APP_VERSION, appVersion)
                .putOpt("mcc", mobileCountryCode)
        return document(OauthParams.TYPE_DEVICES, deviceId, attributes, null)
    }

    /**
     * The device body carries the given device id and the hardware id as its only attribute.
     */
    fun generateDeviceJson(deviceId: String, hardwareId: String): JSONObject =
            document(OauthParams.TYPE_DEVICES, deviceId, JSONObject().put(OauthParams.HARDWARE_ID, hardwareId), null)

    /** Marks the device as seen now. */
    fun getPingJson(deviceId: String): JSONObject =
            document(OauthParams.TYPE_DEVICES, deviceId, JSONObject().put(OauthParams.STATE, OauthParams.STATE_ACTIVE), null)

    /**
     * A user body has no id, and the consent date is sent as the text passed in.
     */
    fun generateUpdateUserJson(consentDate: String): JSONObject =
            document(TYPE_USERS, null, JSONObject().put(OauthParams.GDPR_CONSENT, consentDate), null)

    /** Asks the backend to send the confirmation email again. */
    fun getConfirmEmailJson(): JSONObject =
            document(TYPE_USERS, null, JSONObject().put(OauthParams.SEND_VERIFY_EMAIL, true), null)

    /**
     * putOpt drops a null id, and relationships is added only when non-null and non-empty, so a
     * call with every id null yields data holding just type and attributes.
     */
    private fun document(type: String, id: String?, attributes: JSONObject, relationships: JSONObject?): JSONObject {
        val data = JSONObject().put(OauthParams.TYPE, type).putOpt(OauthParams.ID, id).put(OauthParams.ATTRIBUTES, attributes)
        if (relationships != null && relationships.length() > 0) data.put(OauthParams.RELATIONSHIPS, relationships)
        return JSONObject().put(OauthParams.DATA, data)
    }
}
