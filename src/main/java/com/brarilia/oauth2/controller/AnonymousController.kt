/*
 * Registers an anonymous user by chaining four network requests: get a temporary token, create the
 * user, register the device, then get a permanent anonymous token, after which
 * AppInstanceController creates the app instance. Each step starts only from the previous step's
 * success callback, so the order is fixed and createTemporaryOauthToken is the single public entry
 * point. The temporary bearer token from step 1 is passed down as a parameter rather than stored.
 * Responses are saved in dataHolder, which step 4 and the final hand-off read back. Any
 * unrecoverable failure ends the chain with initListener.onInitError.
 */
package com.brarilia.oauth2.controller

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.Device
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

/**
 * This is controller in charge of making the calls for anonymous user
 */
class AnonymousController(val anonymousUser: User,
                          val device: Device,
                          val appAcronym: String,
                          val userCreationListener: UserCreationListener?,
                          val deviceCreationListener: DeviceCreationListener?,
                          val dataHolder: OAuthDataHolder,
                          val initListener: OauthInitListener) {

    /**
     * Tag used for every debug and error log line in this controller.
     */
    private val TAG = "AnonymousController"

    /**
     * STEP 1 - Fetch temporary access token
     * */
    fun createTemporaryOauthToken() {
        Log.d(TAG, "step 1 - createTemporaryOauthToken")
        NetworkManager.fetchTemporaryOauthToken(object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                val accessToken = response.optString("access_token")
                // Both a missing key and an empty value fail the check; either case ends
                // initialisation with a null error because there is no VolleyError to pass on.
                if (!accessToken.isNullOrEmpty()) {
                    // Standard HTTP bearer form. For example, an access_token of abc becomes
                    // "Bearer abc", and that header value is used for steps 2 to 4.
                    val tmpToken = "Bearer $accessToken"
                    createAnonymousUser(tmpToken)
                } else {
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                // parseError returns three values. Only networkResponse is used here, and only for
                // logging.
                val (networkResponse, statusCode, errorCode) = OAuthApiUtils.parseError(error)
                Log.e(TAG, "createTemporaryOauthToken executeOnError $networkResponse")
                // The string tags the failing step so the init listener can tell a temporary-token
                // failure apart from the permanent-token failure reported in step 4.
                initListener.onInitError(error, "create_anonym_temp_token")
            }
        })
    }

    /**
     * STEP 2 - Create anonymous user, if the language is not supported make a new request with english language
     * */
    private fun createAnonymousUser(tmpToken: String) {
        Log.d(TAG, "step 2 - createAnonymousUser")
        NetworkManager.createAnonymousUser(tmpToken, anonymousUser, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.d(TAG, "createAnonymousUser executeOnSuccess $response")
                // A successful HTTP reply can still carry an unusable body. When isResponseCorrect
                // rejects it, the chain stops without calling the user listener.
                if (JsonParser.isResponseCorrect(response)) {
                    // The user data is saved before the device step runs, so dataHolder already
                    // holds it when the chain reaches createAnonymousAppInstance.
                    dataHolder.saveUserData(response.toString())
                    userCreationListener?.onUserCreationSuccess(response)
                    createDevice(tmpToken, device)
                } else {
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (networkResponse, statusCode, errorCode) = OAuthApiUtils.parseError(error)
                Log.e(TAG, "createAnonymousUser executeOnError $networkResponse")
                // Both values are compared as strings. Only the pair 400 and 1005 triggers the
                // language fallback; any other error fails user creation.
                if (statusCode == "400" && errorCode == "1005") {
                    //language not supported
                    anonymousUser.language = "en"
                    // Retries the whole user creation with the same temporary token. The user
                    // object is changed in place, so the new language stays on anonymousUser
                    // afterwards.
                    createAnonymousUser(tmpToken)
                } else {
                    Log.e(TAG, "createAnonymousUser executeOnError $networkResponse")
                    userCreationListener?.onUserCreationError(error)
                    initListener.onInitError(null)
                }
            }
        })

    }

    /**
     * STEP 3 - Create user device
     * if error other than device already exists then we can't continue
     * */
    private fun createDevice(tmpToken: String, device: Device) {
        Log.d(TAG, "step 3 - createDevice")
        NetworkManager.createDevice(tmpToken, device, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                if (JsonParser.isResponseCorrect(response)) {
                    Log.d(TAG, "createDevice executeOnSuccess $response")
                    dataHolder.saveDeviceData(response.toString())
                    deviceCreationListener?.onDeviceCreationSuccess()
                    // Step 4 is reached either from here or from the already-exists branch below.
                    // Only this path saves device data and calls the device listener.
                    createAnonymousPermanentToken(tmpToken)
                } else {
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (networkResponse, statusCode, errorCode) = OAuthApiUtils.parseError(error)
                Log.e(TAG, "createDevice executeOnError $networkResponse")
                // Only the error code is checked, not the HTTP status. An existing device is
                // treated as a success, with nothing saved and no listener callback.
                if (errorCode == "1101") {
                    //this means that the device is already created, so we can proceed
                    //and fetch a new token
                    createAnonymousPermanentToken(tmpToken)
                } else {
                    deviceCreationListener?.onDeviceCreationError(error)
                    initListener.onInitError(null)
                }
            }
        })
    }

    /**
     * STEP 4 - Create permanent oauth access and refresh token
     * */
    private fun createAnonymousPermanentToken(tmpToken: String) {
        Log.d(TAG, "step 4 - createAnonymousPermanentToken")
        NetworkManager.fetchAnonymOauthToken(tmpToken, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.d(TAG, "createAnonymousPermanentToken executeOnSuccess")
                // Parses the token response into dataHolder. The check below reads the token back
                // from dataHolder rather than from the response, so a failed parse shows up as an
                // empty token.
                JsonParser.parseAnonymToken(response, dataHolder)
                if (!dataHolder.getAnonymousAccessToken().isNullOrEmpty()) {
                    // The permanent anonymous access token replaces the step-1 temporary token
                    // from here on.
                    val anonymTmpToken = "Bearer ${dataHolder.getAnonymousAccessToken()}"
                    createAnonymousAppInstance(anonymTmpToken, initListener)
                } else {
                    initListener.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val (networkResponse, statusCode, errorCode) = OAuthApiUtils.parseError(error)
                Log.e(TAG, "createAnonymousPermanentToken executeOnError $networkResponse")
                initListener.onInitError(error, "create_anonym_permanent_token")
            }
        })
    }

    /**
     * in case everything went well, we can create the anonymous appInstance
     */
    private fun createAnonymousAppInstance(anonymTmpToken: String,
                                                   initListener: OauthInitListener) {
        // These values are read from dataHolder after steps 2 and 3 have run. In the
        // device-already-exists path step 3 saved nothing, so the device id is whatever dataHolder
        // already held.
        val  udid = dataHolder.getOEdeviceId()
        val userId = dataHolder.getOEuserId()
        val fcmToken = dataHolder.getFcmToken()

        // A new AppInstanceController is created for each call. Reporting success or failure from
        // here on is left to that controller through the same initListener.
        val appInstanceController = AppInstanceController()
        appInstanceController.createAnonymousAppInstance(anonymTmpToken, appAcronym, udid, userId, fcmToken, dataHolder, initListener)
    }
}
