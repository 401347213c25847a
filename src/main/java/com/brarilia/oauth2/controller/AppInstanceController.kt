/*
 * Drives the backend calls that create, look up, update and delete an app instance. Each request
 * goes to NetworkManager together with an anonymous NetworkResultListener that handles its
 * outcome. Responses that pass JsonParser.isResponseCorrect are stored as raw JSON through
 * OAuthDataHolder.saveAppInstance, and the holder keeps that value until a later save or
 * deleteAppInstance replaces it. Failures are unpacked with OAuthApiUtils.parseError and routed to
 * a NetworkResultListener, an OauthInitListener or an AppInstanceUpdateListener, depending on the
 * method. The class keeps no state of its own, since the authorisation string and the data holder
 * come in with each call.
 */
package com.brarilia.oauth2.controller

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonApiGenerator
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject
import java.util.Locale

/**
 * Manages the app installation object and the actions related to it.
 * The app installation is the actual pairing between account fk_user, app and device.
 */
class AppInstanceController {

    private val TAG = "AppInstanceController"

    /**
     * Create an app instance for the current user.
     * If the backend answers with error code 1203 or 1204, the existing app instance
     * for this device is fetched instead.
     * If the response is not correct, onInitError is called on the oauthInitListener.
     */
    fun createAppInstance(authorisation: String,
                          email: String,
                          deviceId: String,
                          appAcronym: String,
                          appService: String,
                          userId: String,
                          licenceId: String? = null,
                          fcmToken: String? = null,
                          dataHolder: OAuthDataHolder,
                          listener: NetworkResultListener,
                          oauthInitListener: OauthInitListener?) {
        Log.d(TAG, "createAppInstance")

        val jsonRequest = JsonApiGenerator.getCreateAppInstanceJson(email, deviceId, appAcronym, userId, licenceId, fcmToken)
        Log.d(TAG, "createAppInstance jsonRequest $jsonRequest")

        NetworkManager.createAppInstance(authorisation, jsonRequest, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.d(TAG, "createAppInstance response $response")

                // A response that reaches the success callback but fails isResponseCorrect goes to
                // oauthInitListener, not to listener, with a null error. If oauthInitListener is
                // null, no caller is told.
                if (JsonParser.isResponseCorrect(response)) {
                    dataHolder.saveAppInstance(response.toString())
                    listener.executeOnSuccess(response)
                } else {
                    oauthInitListener?.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                Log.e(TAG, "executeOnError")
                // The result of parseError is read by position and taken here as body, status and
                // code, so it must hold at least three entries.
                val listResponse = OAuthApiUtils.parseError(error)

                val responseBody = listResponse[0]
                val status = listResponse[1]
                val code = listResponse[2]

                Log.e(TAG, "onDeviceCreationError status $status code $code responseBody$responseBody")

                // Codes 1203 and 1204 switch to fetching the existing instance for this device
                // with the same listeners, so listener still gets a success if that fetch is
                // accepted. For example, code "1204" leads to fetchAppInstance, while "1500" or a
                // null code reaches listener.executeOnError. A null code fails the `== true` test
                // and falls to the else branch.
                if(code?.equals("1203") == true || code?.equals("1204") == true) {
                    fetchAppInstance(authorisation, appAcronym, appService, deviceId, dataHolder, listener, oauthInitListener)
                } else {
                    listener.executeOnError(error)
                }
            }
        })
    }

    /**
     * Fetches the app instances of the current fkUser. We pass deviceId to get the one for the current device.
     */
    fun fetchAppInstance(authorisation: String,
                         appAcronym: String,
                         appService: String,
                         deviceId: String,
                         dataHolder: OAuthDataHolder,
                         listener: NetworkResultListener?,
                         oauthInitListener: OauthInitListener?) {
        Log.d(TAG, "fetchAppInstance")
        // The service filter is lowercased with Locale.ROOT, so the result does not depend on the
        // device locale. For appService "Shop" and deviceId "d1", the query is
        // filter[app.service]=shop&filter[device]=d1.
        val query = "filter[app.service]=${appService.lowercase(Locale.ROOT)}" +
                "&filter[device]=$deviceId"

        NetworkManager.fetchAppInstance(authorisation, query, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.d(TAG, "fetchAppInstance response$response")
                // With a null listener, an accepted response is stored but no caller is told. Only
                // an incorrect response reaches oauthInitListener.
                if (JsonParser.isResponseCorrect(response)) {
                    dataHolder.saveAppInstance(response.toString())
                    listener?.executeOnSuccess(response)

                } else {
                    oauthInitListener?.onInitError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                val listResponse = OAuthApiUtils.parseError(error)

                val responseBody = listResponse[0]
                val status = listResponse[1]
                val code = listResponse[2]

                Log.e(TAG, "onDeviceCreationError status $status code $code responseBody$responseBody")
                // Network errors go only to listener, and oauthInitListener is not called on this
                // path.
                listener?.executeOnError(error)
            }
        })
    }

    /**
     * Sends a partial update to the app instance with this id, carrying the FCM token and the
     * current app version. An accepted response replaces the stored instance, and the outcome
     * reaches listener as onUpdateSuccess or onUpdateError.
     */
    fun updateFcmTokenAndAppVersion(authorisation: String,
                                    id: String,
                                    fcmToken: String? = null,
                                    dataHolder: OAuthDataHolder,
                                    listener: AppInstanceUpdateListener) {
        Log.i(TAG, "updateFcmTokenOrAppVersion with id=$id")
        // Only fcmToken and OAuthApiUtils.appVersionString are named here. Every other parameter
        // of the builder keeps its default, and a null fcmToken is passed on as null.
        val jsonRequest = JsonApiGenerator.getCreateAppInstanceJson(fcmToken = fcmToken, appVersion = OAuthApiUtils.appVersionString)

        NetworkManager.updateAppInstance(authorisation, id, jsonRequest, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.d(TAG, "updateFcmTokenOrAppVersion response $response")

                if (JsonParser.isResponseCorrect(response)) {
                    dataHolder.saveAppInstance(response.toString())
                    listener.onUpdateSuccess()
                } else {
                    // An incorrect response and a network error both end in the same no-argument
                    // onUpdateError, so the listener cannot tell them apart.
                    listener.onUpdateError()
                }
            }

            override fun executeOnError(error: VolleyError) {
                val listResponse = OAuthApiUtils.parseError(error)

                val responseBody = listResponse[0]
                val status = listResponse[1]
                val code = listResponse[2]

                Log.e(TAG, "updateFcmTokenOrAppVersion status $status code $code responseBody$responseBody")
                listener.onUpdateError()
            }
        })
    }

    /**
     * Sends an update to the app instance with this id and handles the reply the same way as
     * updateFcmTokenAndAppVersion: it stores an accepted response and reports through listener.
     */
    fun updateAppInstanceState(authorisation: String,
                               id: String,
                               dataHolder: OAuthDataHolder,
                               listener: AppInstanceUpdateListener) {
        Log.i(TAG, "updateAppInstanceState with id=$id")
        // With no arguments, the body is whatever getCreateAppInstanceJson builds from its
        // defaults alone. Only the id in the call selects which instance is updated.
        val jsonRequest = JsonApiGenerator.getCreateAppInstanceJson()

        NetworkManager.updateAppInstance(authorisation, id, jsonRequest, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.d(TAG, "updateAppInstance response $response")

                if (JsonParser.isResponseCorrect(response)) {
                    dataHolder.saveAppInstance(response.toString())
                    listener.onUpdateSuccess()
                } else {
                    listener.onUpdateError()
                }
            }

            override fun executeOnError(error: VolleyError) {
                val listResponse = OAuthApiUtils.parseError(error)

                val responseBody = listResponse[0]
                val status = listResponse[1]
                val code = listResponse[2]

                Log.e(TAG, "updateAppInstance status $status code $code responseBody$responseBody")
                listener.onUpdateError()
            }
        })
    }

    /**
     * Creates an app instance without an email or licence and ends the init flow on initListener.
     * It calls onInitSuccess after storing an accepted response, or onInitError on an incorrect
     * response or a network failure.
     */
    fun createAnonymousAppInstance(authorisation: String,
                                   appAcronym: String,
                                   deviceId: String,
                                   userId: String,
                                   fcmToken: String? = null,
                                   dataHolder: OAuthDataHolder,
                                   initListener: OauthInitListener) {
        Log.d(TAG, "step 5 - createAnonymousAppInstance")

        // Email and licenceId are passed as null. Only deviceId, appAcronym, userId and the
        // optional fcmToken go into the body.
        val jsonRequest = JsonApiGenerator.getCreateAppInstanceJson(
            null,
            deviceId,
            appAcronym,
            userId,
            null,
            fcmToken)

        NetworkManager.createAppInstance(authorisation, jsonRequest, object : NetworkResultListener {
                override fun executeOnSuccess(response: JSONObject) {
                    Log.d(TAG, "createAnonymousAppInstance response$response")

                    if (JsonParser.isResponseCorrect(response)) {
                        dataHolder.saveAppInstance(response.toString())
                        Log.d(TAG, "OAUTH Flow is done here.")
                        initListener.onInitSuccess()
                    } else {
                        initListener.onInitError(null)
                    }
                }

                override fun executeOnError(error: VolleyError) {
                    val listResponse = OAuthApiUtils.parseError(error)
                    val responseBody = listResponse[0]
                    val status = listResponse[1]
                    val code = listResponse[2]

                    Log.e(TAG, "createAnonymousAppInstance executeOnError $responseBody")
                    // Unlike the other methods, the VolleyError is passed on and tagged with the
                    // label create_anonym_app_instance. No fallback fetch is tried here, whatever
                    // the code.
                    initListener.onInitError(error, "create_anonym_app_instance")
                }
            })
    }

    /**
     * Delete the appInstance
     */
    fun deleteAppInstance(authorisation: String,
                          id: String,
                          dataHolder: OAuthDataHolder) {
        Log.d(TAG, "deleteAppInstance")

        // There is no listener for this call, so the only visible effect is on the data holder.
        NetworkManager.deleteAppInstance(authorisation, id, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.d(TAG, "deleteAppInstance response $response")
                // Any success response clears the stored instance by saving an empty string,
                // without an isResponseCorrect check.
                dataHolder.saveAppInstance("")
            }

            override fun executeOnError(error: VolleyError) {
                val listResponse = OAuthApiUtils.parseError(error)

                val responseBody = listResponse[0]
                val status = listResponse[1]
                val code = listResponse[2]

                // Failure is only logged, and the stored app instance stays as it was.
                Log.e(TAG, "deleteAppInstance status $status code $code responseBody$responseBody")
            }
        })
    }

}
