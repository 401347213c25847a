/*
 * Helpers for this app's OAuth layer. They build request headers and the user and device models,
 * parse Volley error bodies, and judge access-token and refresh-token expiry. initClientOauth
 * writes shared process-wide state (appVersionString, appPackageName, OauthParams.CLIENT_ID_VALUE)
 * and initializes NetworkManager. It then takes one of three paths: a stored refresh token counts
 * as immediate success, a registered user goes through token migration, and anyone else gets an
 * anonymous user and device created through OAuthController. The default listeners only log, and
 * their failure details come from parseError.
 */
package com.brarilia.oauth2.utils

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.android.volley.RequestQueue
import com.android.volley.VolleyError
import com.brarilia.common.authentication.oauth2.model.Partner
import com.brarilia.common.authentication.oauth2.utils.JwtUtility
import com.brarilia.common.backend.Backend
import com.brarilia.common.backend.oe.OeRequestQueue
import com.brarilia.common.sso.nativeauth.OAuthRefreshTokenExpiredEvent
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.common.utils.NetworkConnectionManager
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import de.greenrobot.event.EventBus
import java.io.UnsupportedEncodingException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

object OAuthApiUtils {

    /**
     * Compared by exact, case-sensitive equality with the X-Brarilia-Otp header value in
     * parseOptNumber.
     */
    private const val X_BRARILIA_OTP_REQUIRED = "required"

    /**
     * Header read by parseOptNumber only after the OTP header has matched X_BRARILIA_OTP_REQUIRED.
     */
    private const val X_BRARILIA_PHONE = "X-Brarilia-Phone"

    const val X_BRARILIA_BROWSER = "X-Brarilia-Browser"

    const val X_BRARILIA_BROWSER_TRUSTED = "X-Brarilia-Browser-Trusted"

    const val X_BRARILIA_OS = "X-Brarilia-Os"

    const val X_BRARILIA_OTP = "X-Brarilia-Otp"

    const val X_BRARILIA_TOKEN = "X-Brarilia-Token"

    @JvmField
    var appVersionString = ""
    /**
     * Overwritten on every initClientOauth call with context.packageName.
     */
    @JvmField
    var appPackageName = ""

    const val TAG = "OAuthApiUtils"

    /**
     * Sixty days, which is 5,184,000,000 ms. It is added to the token's creation time in
     * getRefreshTokenExpiryTimeMillis.
     */
    private val REFRESH_TOKEN_VALIDITY_MILLIS = TimeUnit.DAYS.toMillis(60)
    /**
     * Name of the private claim read from the decoded refresh-token body. Its value is in seconds.
     */
    private const val CREATION_TIMESTAMP = "cat"

    const val MIGRATE_OLD_ACCOUNT_CREATE_USER = "migrate_old_account_create_user"
    const val MIGRATE_OLD_ACCOUNT_CREATE_DEVICE = "migrate_old_account_create_device"
    const val MIGRATE_OLD_ACCOUNT_TOKEN_REFRESH = "migrate_old_account_token_refresh"
    const val CREATE_ANONYM_TEMPORARY_TOKEN = "create_anonym_temp_token"
    const val CREATE_ANONYM_PERMANENT_TOKEN = "create_anonym_permanent_token"
    const val CREATE_ANONYM_APP_INSTANCE = "create_anonym_app_instance"
    val CREATE_DEVICE = "create_device"
    const val MIGRATE_HARDWARE_ID = "migrate_hardware_id"

    /**
     * One of these two values becomes Device.deviceType in initDevice, depending on
     * DeviceInfo.isTablet.
     */
    private const val DEVICE_TYPE_PHONE = "phone"
    private const val DEVICE_TYPE_TABLET = "tablet"

    /**
     * Joins the scheme and the token with a single space, so "abc" becomes "Bearer abc".
     */
    @JvmStatic
    fun getAuthorisation(token: String) =
        OauthParams.AUTHORISATION_BEARER + " " + token

    /**
     * Returns exactly three strings in a fixed order: body, status, code. Callers such as
     * broadcastIfRefreshTokenExpired and the default listeners read them by index 0, 1 and 2. If
     * parsing fails partway, any field already filled is kept and the rest stay empty.
     */
    fun parseError(error: VolleyError): List<String> {
        var responseBody = ""
        var errorCode = ""
        var errorStatus = ""
        try {
            // Covers both a missing networkResponse and a response with null data. In either case
            // the placeholder text fills all three slots.
            if (error.networkResponse?.data == null) {
                Log.e(TAG, "Can not parse VolleyError response")
                return listOf("can not parse, empty", "can not parse, empty", "can not parse, empty")
            }
            responseBody = String(error.networkResponse.data, charset("utf-8"))
            Log.e(TAG, "parseError() headers ${error.networkResponse.headers}")
            Log.e(TAG, "parseError() networkResponse.statusCode ${error.networkResponse.statusCode}")
            Log.e(TAG, "parseError() responseBody $responseBody")
            // A body that is not JSON, such as an HTML page, throws JSONException here. The body
            // string is then returned with status and code left empty.
            val errorBody = JSONObject(responseBody)
            if (errorBody.has("errors")) {
                // JSON:API-style body. Only the first entry of the errors array is read, and an
                // empty array throws JSONException, which leaves status and code empty.
                errorBody.getJSONArray("errors").getJSONObject(0).let { error ->
                    errorStatus = error.getString("status")
                    errorCode = error.getString("code")
                }
            } else {
                // OAuth2-style body. Here the code slot gets "error" (for example
                // "invalid_client") and the status slot gets the human-readable
                // "error_description".
                errorCode = errorBody.getString("error")
                errorStatus = errorBody.getString("error_description")
            }
        } catch (ex: JSONException) {
            Log.e(TAG, "Can not parse VolleyError response ")
        } catch (e: UnsupportedEncodingException) {
            Log.e(TAG, "Can not parse VolleyError response ")
        }
        return listOf(responseBody, errorStatus, errorCode)
    }

    /**
     * Requires a VolleyError that carries a network response. The phone header is returned only
     * when X-Brarilia-Otp is exactly "required"; otherwise the result is an empty string.
     */
    fun parseOptNumber(error: VolleyError): String? {
        // apply is inline, so the return statements inside the lambda exit parseOptNumber itself.
        // Null headers skip the block and fall through to the final return.
        error.networkResponse.headers?.apply {
            if(containsKey(X_BRARILIA_OTP) && this[X_BRARILIA_OTP] == X_BRARILIA_OTP_REQUIRED) {
                // If OTP is required but no phone header was sent, the result is an empty string,
                // not null.
                return if(containsKey(X_BRARILIA_PHONE)) {
                    this[X_BRARILIA_PHONE]
                } else ""
            }
        }
        return ""
    }

    @JvmStatic
    fun getCommonHeader(authorization: String, mainUrl: String): HashMap<String, String> {
        val params = HashMap<String, String>()
        params["Authorization"] = authorization
        params["Accept"] = "application/json"
        params["Content-Type"] = "application/json"
        params["Host"] = (Uri.parse(mainUrl).host ?: "")
        return params
    }

    /**
     * Builds the anonymous user that initOauth registers. The consent timestamp is taken at the
     * moment of the call.
     */
    fun initAnonymousUser(context: Context): User {
        val user = User()
        user.partner = initPartner(context)
        user.country = DeviceInfo.getCountry(context)
        user.language = DeviceInfo.getLanguage(context)
        user.gdpr_consent = getConsentDate()
        return user
    }

    /**
     * Formats the time in UTC with a numeric offset, so 0L gives "1970-01-01T00:00:00+0000". A new
     * SimpleDateFormat is made on each call because that class is not thread-safe to share.
     */
    fun getConsentDate(consentDate: Long = System.currentTimeMillis()): String {
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(consentDate))
    }

    /**
     * Only the partner id is set, read from OAuthGeneralPrefs.
     */
    fun initPartner(context: Context): Partner {
        val partner = Partner()
        partner.id = OAuthGeneralPrefs.getPartnerId(context)
        return partner
    }

    /**
     * Fills the device model sent by initOauth. The manufacturer is cut to its first 30
     * characters, and a null manufacturer stays null.
     */
    fun initDevice(context: Context, hardwareId: String): Device {
        val device = Device()
        device.partner = initPartner(context)
        device.hardwareId = hardwareId
        device.name = Build.MODEL
        device.os = DeviceInfo.PLATFORM
        device.country = DeviceInfo.getCountry(context)
        device.brand = DeviceInfo.getDeviceManufacturer()?.take(30)
        device.model = DeviceInfo.getDeviceModel()
        device.deviceType = if (DeviceInfo.isTablet(context)) DEVICE_TYPE_TABLET else DEVICE_TYPE_PHONE
        device.os_type = DeviceInfo.OS_TYPE
        device.os_version = Build.VERSION.RELEASE
        // Uses the numeric version code, not appVersionString.
        device.appVersion = DeviceInfo.getVersionCode(context).toString()
        return device
    }

    /**
     * savedTime must come from SystemClock.elapsedRealtime() when the token was stored, and
     * expiresIn is in seconds.
     */
    fun isTokenNeedRefresh(savedTime: Long, expiresIn: Long): Boolean {
        val currentTime = SystemClock.elapsedRealtime()

        // elapsedRealtime restarts near zero at boot, so a saved time at or after the current time
        // forces a refresh. Exact equality also forces one.
        if (currentTime <= savedTime) {
            return true
            // we cannot handle the situation when reboot the device so we just make sure that we refresh it
        }

        // Example: savedTime 10,000 and expiresIn 3,600 give a refresh once elapsed time reaches
        // 3,610,000 ms.
        return currentTime >= (savedTime + expiresIn * 1000)
    }

    @JvmStatic
    fun hasRefreshTokenExpiredLocally(refreshToken: String): Boolean {
        val hasExpired = System.currentTimeMillis() >= getRefreshTokenExpiryTimeMillis(refreshToken)
        Log.d(TAG, "hasRefreshTokenExpiredLocally? $hasExpired")
        return hasExpired
    }

    @JvmStatic
    fun initClientOauth(
        context: Context,
        isUserAlreadyRegistered: Boolean,
        clientSecret: String,
        partner: String,
        appAcronym: String,
        dataHolder: OAuthDataHolder,
        oldAccessToken: String = AccessTokenUtil.generateToken(context, appAcronym),
        requestQueue: RequestQueue = getDefaultRequestQueue(context),
        oauthInitListener: OauthInitListener,
        refreshTokenListener: RefreshTokenListener? = defaultTokenListener,
        userCreationListener: UserCreationListener? = defaultUserListener,
        deviceCreationListener: DeviceCreationListener? = defaultDeviceListener,
        migrationListener: OAuthMigrationListener? = getDefaultMigrationListener(oauthInitListener),
    ) {
        initClientOauth(
            context = context,
            isUserAlreadyRegistered = isUserAlreadyRegistered,
            clientSecret = clientSecret,
            clientId = OauthParams.CLIENT_ID_VALUE,
            partner = partner,
            appAcronym = appAcronym,
            dataHolder = dataHolder,
            oldAccessToken = oldAccessToken,
            requestQueue = requestQueue,
            oauthInitListener = oauthInitListener,
            refreshTokenListener = refreshTokenListener,
            userCreationListener = userCreationListener,
            deviceCreationListener = deviceCreationListener,
            migrationListener = migrationListener
        )
    }

    @JvmStatic
    fun initClientOauth(
        context: Context,
        isUserAlreadyRegistered: Boolean,
        clientSecret: String,
        clientId: String,
        partner: String,
        appAcronym: String,
        dataHolder: OAuthDataHolder,
        oldAccessToken: String = AccessTokenUtil.generateToken(context, appAcronym),
        requestQueue: RequestQueue = getDefaultRequestQueue(context),
        oauthInitListener: OauthInitListener,
        refreshTokenListener: RefreshTokenListener? = defaultTokenListener,
        userCreationListener: UserCreationListener? = defaultUserListener,
        deviceCreationListener: DeviceCreationListener? = defaultDeviceListener,
        migrationListener: OAuthMigrationListener? = getDefaultMigrationListener(oauthInitListener),
    ) {
        Log.d(TAG, "### init client OAUTH ###")
        Log.d(
            TAG,
            "isUserAlreadyRegistered=$isUserAlreadyRegistered, " +
                    "clientId=$clientId, " +
                    "partner=$partner, " +
                    "appAcronym=$appAcronym"
        )

        appVersionString = com.brarilia.common.utils.DeviceInfo.getApplicationVersion(context)
        appPackageName = context.packageName
        // Read later by the other overload as its clientId.
        OauthParams.CLIENT_ID_VALUE = clientId
        NetworkManager.init(requestQueue, Backend.REST_BACKEND_URL, clientSecret, partner)

        // A null hardware id is passed on as an empty string.
        val hardwareId = HardwareId.get(context).orEmpty()
        Log.d(TAG, "init oAuth with hardwareId $hardwareId")

        // Without connectivity the result is onInitError(null), even if a refresh token is already
        // stored.
        if (NetworkConnectionManager.hasNetworkConnectivity(context)) {
            val refreshToken = dataHolder.getRefreshToken()
            // A non-empty stored refresh token counts as success with no network call. This return
            // leaves initClientOauth, because let is inline. A null or empty token falls through.
            refreshToken?.let {
                if (it.isNotEmpty()) {
                    Log.d(TAG, "###### new oauth is done! we will check if token needs to be refreshed first time a call to backend its done")
                    oauthInitListener.onInitSuccess()
                    return
                }
            }

            // On this path oauthInitListener is not called here. The outcome goes to
            // migrationListener, whose default wraps oauthInitListener.
            if (isUserAlreadyRegistered) {
                /*
                  This is used in the case when a user is already register
                  but we need to get Oauth tokens without asking the user to sign-in again.
                  */
                Log.d(TAG, "###### we need to migrate old token")
                oAuthMigration(
                    oldAccessToken,
                    isUserAlreadyRegistered,
                    hardwareId,
                    dataHolder,
                    refreshTokenListener,
                    migrationListener
                )
            } else {
                Log.e(TAG, "@@@@@@@ we need to init oauth")
                // Builds the anonymous user and device from local data, then lets OAuthController
                // register them. The callbacks report the result.
                initOauth(
                    context,
                    appAcronym,
                    hardwareId,
                    dataHolder,
                    oauthInitListener,
                    refreshTokenListener,
                    userCreationListener,
                    deviceCreationListener
                )
            }

        } else {
            oauthInitListener.onInitError(null)
        }
    }

    @JvmStatic
    fun logout(
        accessToken: String,
        refreshToken: String,
        dataHolder: OAuthDataHolder,
        listener: NetworkResultListener? = null,
    ) {
        Log.d(TAG, "logout")
        OAuthController(dataHolder)
            .logout(accessToken, refreshToken, object : NetworkResultListener {
                override fun executeOnSuccess(response: JSONObject) {
                    Log.d(TAG, "logout executeOnSuccess")
                    listener?.executeOnSuccess(response)
                }

                override fun executeOnError(error: VolleyError) {
                    Log.e(TAG, "logout executeOnError: $error")
                    listener?.executeOnError(error)
                }
            })
    }

    @JvmStatic
    fun broadcastIfRefreshTokenExpired(error: VolleyError) {
        val errorParams = parseError(error)
        val responseBody = errorParams[0]
        val errorStatus = errorParams[1]
        val errorCode = errorParams[2]

        val errorStatusCode = error.networkResponse?.statusCode
        if ((400 == errorStatusCode && errorCode == "invalid_client") ||
            (401 == errorStatusCode && errorCode == "invalidated_token")
        ) {
            Log.e(TAG, "broadcastRefreshTokenExpiredEvent errorStatusCode: $errorStatusCode")
            EventBus.getDefault().post(OAuthRefreshTokenExpiredEvent())
        }
    }

    /**
     * @param refreshToken
     * @return the time in milliseconds when the refresh token expires
     */
    private fun getRefreshTokenExpiryTimeMillis(refreshToken: String): Long {
        val refreshTokenCreationTime = getRefreshTokenCreationTimeMillis(refreshToken)
        // A null creation time is treated as 0, so the expiry lands sixty days after the epoch and
        // hasRefreshTokenExpiredLocally returns true.
        val refreshTokenExpiryTime = (refreshTokenCreationTime ?: 0) + REFRESH_TOKEN_VALIDITY_MILLIS
        Log.d(TAG, "getRefreshTokenExpiryTimeMillis: $refreshTokenExpiryTime")
        return refreshTokenExpiryTime
    }

    /**
     * Attempt to retrieve creation timestamp from the refresh token's private claim 'cat' (which is a unix timestamp, in seconds)
     * @param refreshToken
     * @return the time in milliseconds when the refresh token was created or null if the token body could not be decoded
     */
    private fun getRefreshTokenCreationTimeMillis(refreshToken: String): Long? {
        // Returns null when the token body cannot be decoded.
        val tokenBody = JwtUtility.decodeJwtBody(refreshToken) ?: return null
        // Read as a double and truncated, so a claim of 1.5e9 gives 1,500,000,000 s, or
        // 1,500,000,000,000 ms.
        val creationTimestampSec = tokenBody.getDouble(CREATION_TIMESTAMP).toLong()
        val creationTimestampMillis = TimeUnit.SECONDS.toMillis(
            creationTimestampSec
        )
        // The formatted date is only for the log and does not affect the result.
        Log.d(TAG, "getRefreshTokenCreationTimeMillis: ${
            SimpleDateFormat("MMM dd,yyyy HH:mm", Locale.getDefault())
                .format(Date(creationTimestampMillis))
        }")
        return creationTimestampMillis
    }

    /**
     * Its only caller reaches it when isUserAlreadyRegistered is true. The controller receives
     * refreshTokenListener and reports the migration result to migrationListener.
     */
    private fun oAuthMigration(
        authToken: String,
        isUserRegistered: Boolean,
        hardwareId: String,
        dataHolder: OAuthDataHolder,
        refreshTokenListener: RefreshTokenListener?,
        migrationListener: OAuthMigrationListener?,
    ) {
        Log.d(TAG, "migrateAuthToken")
        val oauthController = OAuthController(dataHolder, refreshTokenListener)
        oauthController.oAuthMigration(
            authToken,
            isUserRegistered,
            hardwareId,
            migrationListener
        )

    }

    /**
     * Nothing here touches the network. The request sequence and its callbacks run inside
     * OAuthController.initOAuth.
     */
    private fun initOauth(
        context: Context,
        appAcronym: String,
        hardwareId: String,
        dataHolder: OAuthDataHolder,
        oauthInitListener: OauthInitListener,
        refreshTokenListener: RefreshTokenListener?,
        userCreationListener: UserCreationListener?,
        deviceCreationListener: DeviceCreationListener?,
    ) {
        Log.d(TAG, "initOauth - here we create an anonymous user, device and app_instance")
        val user = initAnonymousUser(context)
        val device = initDevice(context, hardwareId)
        val oAuthController = OAuthController(dataHolder, refreshTokenListener)
        oAuthController.initOAuth(
            user,
            device,
            appAcronym,
            oauthInitListener,
            userCreationListener,
            deviceCreationListener
        )
    }

    private fun getDefaultRequestQueue(context: Context): RequestQueue =
        OeRequestQueue.getInstance(context)

    /**
     * Wraps the init listener so migration results reach it through DefaultOAuthMigrationListener.
     */
    private fun getDefaultMigrationListener(oAuthInitListener: OauthInitListener): OAuthMigrationListener =
        DefaultOAuthMigrationListener(oAuthInitListener)

    /**
     * Default listeners only log. A null error is ignored, and a non-null one is run through
     * parseError for its status, code and body.
     */
    private val defaultTokenListener = object : RefreshTokenListener {
        override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
            Log.d(TAG, "onRefreshTokenSuccess ")
        }

        override fun onRefreshTokenError(error: VolleyError?) {
            error?.let {
                val errorParams = parseError(it)
                val responseBody = errorParams[0]
                val errorStatus = errorParams[1]
                val errorCode = errorParams[2]
                Log.e(
                    TAG,
                    "onRefreshTokenError status $errorStatus code $errorCode responseBody$responseBody"
                )
            }
        }
    }

    /**
     * Used when initClientOauth gets no user-creation listener. It logs only.
     */
    private val defaultUserListener = object : UserCreationListener {
        override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
            Log.d(TAG, "onUserCreationSuccess ")
        }

        override fun onUserCreationError(error: VolleyError?) {
            error?.let {
                val errorParams = parseError(it)
                val responseBody = errorParams[0]
                val errorStatus = errorParams[1]
                val errorCode = errorParams[2]
                Log.e(
                    TAG,
                    "onUserCreationError status $errorStatus code $errorCode responseBody$responseBody"
                )
            }
        }
    }

    /**
     * Used when initClientOauth gets no device-creation listener. It logs only.
     */
    private val defaultDeviceListener = object : DeviceCreationListener {
        override fun onDeviceCreationSuccess() {
            Log.d(TAG, "onDeviceCreationSuccess ")
        }

        override fun onDeviceCreationError(error: VolleyError?) {
            error?.let {
                val errorParams = parseError(it)
                val responseBody = errorParams[0]
                val errorStatus = errorParams[1]
                val errorCode = errorParams[2]
                Log.e(
                    TAG,
                    "onDeviceCreationError status $errorStatus code $errorCode responseBody$responseBody"
                )
            }
        }
    }

    /**
     * Key and value constants for OAuth requests and JSON:API bodies.
     */
    object OauthParams {
        /**
         * Mutable and shared across the process. initClientOauth overwrites it with its clientId
         * argument.
         */
        var CLIENT_ID_VALUE = "mobile"
        const val CLIENT_ID_KEY = "client_id"
        const val ACCESS_TOKEN_KEY = "access_token"
        const val EXPIRES_IN = "expires_in"
        const val TRUSTED_TOKEN_KEY = "trusted_token_key"
        const val REFRESH_TOKEN_KEY = "refresh_token"
        const val AUTHORISATION_CODE_GRANT_TYPE = "authorization_code"
        const val GRANT_TYPE_KEY = "grant_type"
        const val FB_GRANT_TYPE = "fb_auth"
        const val GOOGLE_GRANT_TYPE = "gg_auth"
        const val CLIENT_CREDENTIALS_GRANT_TYPE = "client_credentials"
        /**
         * Scheme prefix used by getAuthorisation.
         */
        const val AUTHORISATION_BEARER = "Bearer"
        const val TYPE = "type"
        const val APP = "app"
        const val CAPTCHA = "captcha"
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val USER = "user"
        const val TOKEN = "token"
        const val DEVICE = "device"
        const val DATA = "data"
        const val ID = "id"
        const val NAME = "name"
        const val ATTRIBUTES = "attributes"
        const val RELATIONSHIPS = "relationships"
        const val EMAIL = "email"
        const val COUNTRY = "country"
        const val STATE = "state"
        const val STATE_ACTIVE = "active"
        const val HARDWARE_ID = "hardware_id"
        const val REG_ID = "reg_id"
        const val AGENT_VERSION = "agent_version"
        const val SEND_EMAIL = "send_email"
        const val SEND_VERIFY_EMAIL = "send_verify_email"
        const val RUNTIME = "runtime"
        const val APP_VERSION = "app_version"
        const val CKTOK_LOGIN = "cktok_login"
        const val CKTOK_LOGIN_CODE = "code"
        const val TYPE_DEVICES = "devices"
        const val TYPE_LICENSES = "licenses"
        const val APP_INSTANCE = "app-instance"
        const val OS_VERSION = "os_version"
        const val GDPR_CONSENT = "gdpr_consent"
        const val PACKAGE_NAME = "package_name"

        //In app-purchase licence
        const val LICENSE = "license"
        const val SUBSCRIPTION = "subscription"
        const val SERVICE = "service"
        const val PAYMENT_GATEWAY = "payment_gateway"
        const val PURCHASE_ID = "purchase_id"
        const val DOWNLOAD_SOURCE = "download_source"
        const val SUBSCRIPTION_TYPE = "subscription_type"
        const val PURCHASE_TYPE = "purchase_type"
        const val PRICE = "price"
        const val CURRENCY = "currency"
        /**
         * Has the same string as TYPE, so both write the same JSON key.
         */
        const val TRIAL_TYPE = "type"

        const val PARAMETERS = "parameters"
        const val META = "meta"
        const val ORDER_ID = "order_id"
        const val THIRD_PARTY_DETAILS = "third_party_details"

        //Events
        const val EVENT_TYPE = "event_type"
    }
}
