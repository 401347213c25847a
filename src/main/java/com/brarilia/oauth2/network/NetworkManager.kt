/*
 * Sends the account backend's token, user, device, app-instance, trial, transaction and event
 * requests through one Volley queue. init stores the queue, base URL, client secret and default
 * partner id that every later call reads, and it must come first. Until then, queue() throws
 * IllegalStateException before any request is built. Each public call builds its JSON body and
 * hands it to send, which makes a JsonObjectRequestWithHeaders, or, for logins, to sendLogin,
 * which makes an OtpAuthRequest. Both forward the Volley outcome to the NetworkResultListener.
 */
package com.brarilia.oauth2.network

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.brarilia.common.authentication.oauth2.network.login.OtpAuthRequest
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import org.json.JSONObject

/**
 * The account backend's REST calls, sent through Volley from the base URL given to [init]. Each
 * call ends in its listener, on the main thread.
 */
object NetworkManager {

    const val TAG = "NetworkManager"

    /**
     * send joins these endpoints to oeBaseUrl with no separator, so a base of "B/" gives
     * "B/users". Without its trailing slash the base would run into the endpoint.
     */
    private const val TOKEN = "oauth/token"
    private const val REVOKE = "oauth/revoke"
    private const val USERS = "users"
    private const val ME = "users/me"
    private const val DEVICES = "devices"
    private const val MY_DEVICE = "devices/me"
    private const val APP_INSTANCES = "app-instances"
    private const val TRIALS = "trials"
    private const val TRANSACTIONS = "transactions"
    private const val APP_EVENTS = "app-events"
    private const val DEVICE_EVENTS = "device-events"

    /**
     * Readable from outside but set only by init; it stays empty until then.
     */
    var oeBaseUrl = ""
        private set
    private var requestQueue: RequestQueue? = null
    private var clientSecret = ""
    /**
     * Default partner id, used by resource() when a User or Device carries no partner.
     */
    private var partner = ""

    /**
     * Calling init again replaces all four values. Requests already queued keep the full URL they
     * were built with, since send joins it when each request is made.
     */
    fun init(requestQueue: RequestQueue, url: String, clientSecret: String, partner: String) {
        this.requestQueue = requestQueue
        this.oeBaseUrl = url
        this.clientSecret = clientSecret
        this.partner = partner
    }

    /**
     * Client-credentials grant, sent with an empty authorization because there is no token yet.
     */
    fun fetchTemporaryOauthToken(listener: NetworkResultListener) {
        send(Request.Method.POST, TOKEN, "", tokenJson(OauthParams.CLIENT_CREDENTIALS_GRANT_TYPE), listener)
    }

    /**
     * Every attribute goes through putOpt, so null fields are left out. For example, an anonymous
     * user without email or password sends neither key.
     */
    fun createAnonymousUser(authorization: String, user: User, listener: NetworkResultListener) {
        val attributes = JSONObject()
                .putOpt(OauthParams.COUNTRY, user.country)
                .putOpt("language", user.language)
                .putOpt(OauthParams.GDPR_CONSENT, user.gdpr_consent)
                .putOpt(OauthParams.EMAIL, user.email)
                .putOpt(OauthParams.PASSWORD, user.password)
                .putOpt("first_name", user.firstName)
        send(Request.Method.POST, USERS, authorization, resource("users", null, attributes, user.partner?.id), listener)
    }

    fun createDevice(authorization: String, device: Device, listener: NetworkResultListener) {
        val attributes = JSONObject()
                .putOpt(OauthParams.HARDWARE_ID, device.hardwareId)
                .putOpt(OauthParams.NAME, device.name)
                .putOpt("os", device.os)
                .putOpt(OauthParams.COUNTRY, device.country)
                .putOpt("brand", device.brand)
                .putOpt("model", device.model)
                .putOpt("device_type", device.deviceType)
                .putOpt("os_type", device.os_type)
                .putOpt(OauthParams.OS_VERSION, device.os_version)
                .putOpt(OauthParams.APP_VERSION, device.appVersion)
        send(Request.Method.POST, DEVICES, authorization, resource("devices", null, attributes, device.partner?.id), listener)
    }

    /** Exchanges the temporary token, which created the user and device, for the anonymous tokens. */
    fun fetchAnonymOauthToken(authorization: String, listener: NetworkResultListener) {
        // Uses the authorization-code grant, sent with the temporary token as authorization.
        send(Request.Method.POST, TOKEN, authorization, tokenJson(OauthParams.AUTHORISATION_CODE_GRANT_TYPE), listener)
    }

    /**
     * REFRESH_TOKEN_KEY serves as both the grant type and the key of the token value. No
     * authorization is sent.
     */
    fun fetchRefreshedOauthToken(refreshToken: String, listener: NetworkResultListener) {
        send(Request.Method.POST, TOKEN, "", tokenJson(OauthParams.REFRESH_TOKEN_KEY)
                .put(OauthParams.REFRESH_TOKEN_KEY, refreshToken), listener)
    }

    /**
     * Custom-token login: the token goes under CKTOK_LOGIN_CODE with the CKTOK_LOGIN grant.
     */
    fun fetchAutologinToken(authorization: String, customToken: String, listener: NetworkResultListener) {
        send(Request.Method.POST, TOKEN, authorization, tokenJson(OauthParams.CKTOK_LOGIN)
                .put(OauthParams.CKTOK_LOGIN_CODE, customToken), listener)
    }

    fun fetchEmailLoginToken(authorization: String, email: String, password: String, otp: String?,
                             trustedToken: String?, isDeviceTrusted: Boolean, captcha: String?,
                             listener: NetworkResultListener) {
        // Password grant with the email as username. The captcha is added only when it is not
        // null.
        val json = tokenJson(OauthParams.PASSWORD)
                .put(OauthParams.USERNAME, email)
                .put(OauthParams.PASSWORD, password)
                .putOpt(OauthParams.CAPTCHA, captcha)
        // Goes through sendLogin so that the one-time code, the trust flag and the trusted token
        // reach OtpAuthRequest.
        sendLogin(authorization, otp, isDeviceTrusted, trustedToken, json, listener)
    }

    /**
     * The caller picks the grant type for the social login, and the provider's token goes under
     * TOKEN.
     */
    fun fetchLoginWithFbOrGoogleToken(authorization: String, token: String, trustedToken: String?, grantType: String,
                                      otp: String?, isDeviceTrusted: Boolean, listener: NetworkResultListener) {
        val json = tokenJson(grantType).put(OauthParams.TOKEN, token)
        sendLogin(authorization, otp, isDeviceTrusted, trustedToken, json, listener)
    }

    /** Revokes both tokens of a session. */
    fun logout(accessToken: String, refreshToken: String, listener: NetworkResultListener) {
        val json = JSONObject()
                .put(OauthParams.ACCESS_TOKEN_KEY, accessToken)
                .put(OauthParams.REFRESH_TOKEN_KEY, refreshToken)
                .put(OauthParams.CLIENT_ID_KEY, OauthParams.CLIENT_ID_VALUE)
        // The access token is sent twice: in the body, to be revoked, and, wrapped by
        // getAuthorisation, as the request's authorization.
        send(Request.Method.POST, REVOKE, OAuthApiUtils.getAuthorisation(accessToken), json, listener)
    }

    fun fetchMe(authorization: String, listener: NetworkResultListener) {
        // GET requests pass a null body.
        send(Request.Method.GET, ME, authorization, null, listener)
    }

    fun updateMe(authorization: String, json: JSONObject, listener: NetworkResultListener) {
        send(Request.Method.PATCH, ME, authorization, json, listener)
    }

    fun fetchDevice(authorization: String, listener: NetworkResultListener) {
        send(Request.Method.GET, MY_DEVICE, authorization, null, listener)
    }

    fun updateDevice(authorization: String, deviceId: String, json: JSONObject, listener: NetworkResultListener) {
        // The device id goes into the path, and the body is sent as the caller built it.
        send(Request.Method.PATCH, "$DEVICES/$deviceId", authorization, json, listener)
    }

    fun createAppInstance(authorization: String, json: JSONObject, listener: NetworkResultListener) {
        send(Request.Method.POST, APP_INSTANCES, authorization, json, listener)
    }

    fun fetchAppInstance(authorization: String, query: String, listener: NetworkResultListener) {
        // query is appended after "?" as given, with no encoding here.
        send(Request.Method.GET, "$APP_INSTANCES?$query", authorization, null, listener)
    }

    fun updateAppInstance(authorization: String, id: String, json: JSONObject, listener: NetworkResultListener) {
        // Changes the caller's JSON in place, setting data.id to the path id so the two match.
        // getJSONObject throws JSONException if the body has no "data" object.
        json.getJSONObject(OauthParams.DATA).put(OauthParams.ID, id)
        send(Request.Method.PATCH, "$APP_INSTANCES/$id", authorization, json, listener)
    }

    fun deleteAppInstance(authorization: String, id: String, listener: NetworkResultListener) {
        send(Request.Method.DELETE, "$APP_INSTANCES/$id", authorization, null, listener)
    }

    fun createTrial(authorization: String, type: String, licenseId: String, listener: NetworkResultListener) {
        // The body has type "trials", the trial type as its only attribute, and a license
        // relationship to licenseId.
        val json = JSONObject().put(OauthParams.DATA, JSONObject()
                .put(OauthParams.TYPE, TRIALS)
                .put(OauthParams.ATTRIBUTES, JSONObject().put(OauthParams.TRIAL_TYPE, type))
                .put(OauthParams.RELATIONSHIPS, JSONObject().put(OauthParams.LICENSE, relation(OauthParams.TYPE_LICENSES, licenseId))))
        send(Request.Method.POST, TRIALS, authorization, json, listener)
    }

    fun createTransaction(authorization: String, json: JSONObject, listener: NetworkResultListener) {
        // Pass-through post: the controllers build both this body and the authorization.
        send(Request.Method.POST, TRANSACTIONS, authorization, json, listener)
    }

    fun createAppEvent(authorization: String, json: JSONObject, listener: NetworkResultListener) {
        send(Request.Method.POST, APP_EVENTS, authorization, json, listener)
    }

    fun createDeviceEvent(authorization: String, json: JSONObject, listener: NetworkResultListener) {
        send(Request.Method.POST, DEVICE_EVENTS, authorization, json, listener)
    }

    /** A JSON:API relationship to one resource. */
    fun relation(type: String, id: String?): JSONObject =
            JSONObject().put(OauthParams.DATA, JSONObject().put(OauthParams.TYPE, type).put(OauthParams.ID, id))

    /**
     * id goes in through putOpt, and both callers pass null, so created resources carry no id. The
     * partner relationship is always added and falls back to the partner given to init when
     * partnerId is null.
     */
    private fun resource(type: String, id: String?, attributes: JSONObject, partnerId: String?): JSONObject {
        val data = JSONObject().put(OauthParams.TYPE, type).putOpt(OauthParams.ID, id).put(OauthParams.ATTRIBUTES, attributes)
        data.put(OauthParams.RELATIONSHIPS, JSONObject().put("partner", relation("partners", partnerId ?: partner)))
        return JSONObject().put(OauthParams.DATA, data)
    }

    /**
     * Each call returns a new object, so callers can add their own members without touching other
     * requests.
     */
    private fun tokenJson(grantType: String): JSONObject = JSONObject()
            .put(OauthParams.GRANT_TYPE_KEY, grantType)
            .put(OauthParams.CLIENT_ID_KEY, OauthParams.CLIENT_ID_VALUE)
            .put("client_secret", clientSecret)

    private fun sendLogin(authorization: String, otp: String?, isDeviceTrusted: Boolean, trustedToken: String?,
                          json: JSONObject, listener: NetworkResultListener) {
        // Unlike send, this passes the base URL and TOKEN to OtpAuthRequest separately instead of
        // joining them here.
        queue().add(OtpAuthRequest(authorization, otp, isDeviceTrusted, trustedToken, oeBaseUrl, TOKEN, json,
                Response.Listener { listener.executeOnSuccess(it) }, Response.ErrorListener { listener.executeOnError(it) }))
    }

    private fun send(method: Int, endpoint: String, authorization: String, json: JSONObject?, listener: NetworkResultListener) {
        // The endpoint is passed on its own and also joined with oeBaseUrl as the full URL.
        queue().add(JsonObjectRequestWithHeaders(endpoint, authorization, json, method,
                Response.Listener { listener.executeOnSuccess(it) }, Response.ErrorListener { listener.executeOnError(it) },
                oeBaseUrl + endpoint))
    }

    /**
     * The only place the queue is read, so any request made before init fails here with this
     * exception.
     */
    private fun queue(): RequestQueue =
            requestQueue ?: throw IllegalStateException("NetworkManager.init was not called")
}
