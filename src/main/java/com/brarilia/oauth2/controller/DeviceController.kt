/*
 * Sends device updates and lookups to the backend, using a bearer token built from the token given
 * at construction. Each result is reported on a DeviceCreationListener, and responses are stored
 * through the shared OAuthDataHolder.saveDeviceData. Every method checks the token first:
 * updateDevice, updateDeviceHardwareid and fetchDevice throw IllegalStateException when it is
 * empty, while makeActiveDeviceCall logs and returns. Each method builds its own JSON body, and
 * all of them except fetchDevice send it through NetworkManager.updateDevice. The token cannot
 * change for the life of an instance, so a new token needs a new controller.
 */
package com.brarilia.oauth2.controller

import android.text.TextUtils
import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.network.NetworkManager
import com.brarilia.oauth2.utils.JsonApiGenerator
import com.brarilia.oauth2.utils.JsonParser
import com.brarilia.oauth2.utils.OAuthApiUtils
import org.json.JSONObject

/**
 * token is the raw value that each method wraps with OAuthApiUtils.getAuthorisation. dataHolder is
 * public and receives every stored device response.
 */
class DeviceController(private val token: String,
                        val dataHolder: OAuthDataHolder) {

    private val TAG = "DeviceController"

    /**
     * Update
     * - os version (osVersion),
     * - app version (appVersion) and
     * - mobile country code (mobileCountryCode)
     *
     * @param deviceCreationListener: listener for callback to the caller
     *
     * @throws IllegalStateException when token is empty (make oAuth initialization first)
     */
    fun updateDevice(deviceId: String,
                     osVersion: String?,
                     appVersion: String,
                     mobileCountryCode: String?,
                     deviceCreationListener: DeviceCreationListener) {
        Log.d(TAG, "update data about device")

        // The check runs before any request is built, so a missing token throws in the caller's
        // thread and no listener is ever invoked.
        if (TextUtils.isEmpty(token)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        val bearerToken = OAuthApiUtils.getAuthorisation(token)

        val jsonRequest = JsonApiGenerator.getUpdateDeviceJson(deviceId, osVersion, appVersion, mobileCountryCode)
        NetworkManager.updateDevice(bearerToken, deviceId, jsonRequest, object : NetworkResultListener {
            // Any response that reaches success is saved and reported as success, without the
            // isResponseCorrect check used by updateDeviceHardwareid and fetchDevice.
            override fun executeOnSuccess(response: JSONObject) {
                Log.i(TAG, "response=$response")
                dataHolder.saveDeviceData(response.toString())
                deviceCreationListener.onDeviceCreationSuccess()
            }

            override fun executeOnError(error: VolleyError) {
                deviceCreationListener.onDeviceCreationError(error)
            }
        })
    }

    /**
     * Set device "hardware_id" field.
     *
     * @param deviceCreationListener: listener for callback to the caller
     *
     * @throws IllegalStateException when token is empty (make oAuth initialization first)
     */
    fun updateDeviceHardwareid(deviceId: String,
                               hardwareId: String,
                               deviceCreationListener: DeviceCreationListener) {
        Log.d(TAG, "update data about device")

        if (TextUtils.isEmpty(token)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        val bearerToken = OAuthApiUtils.getAuthorisation(token)

        // The body carries deviceId and hardwareId and is sent as an update to that same deviceId.
        val jsonRequest = JsonApiGenerator.generateDeviceJson(deviceId, hardwareId)
        NetworkManager.updateDevice(bearerToken, deviceId, jsonRequest, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.i(TAG, "response=$response")
                if (JsonParser.isResponseCorrect(response)) {
                    dataHolder.saveDeviceData(response.toString())
                    deviceCreationListener.onDeviceCreationSuccess()
                } else {
                    // A response that fails isResponseCorrect is reported with a null VolleyError,
                    // so listeners must accept null.
                    deviceCreationListener.onDeviceCreationError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                deviceCreationListener.onDeviceCreationError(error)
            }
        })
    }

    /**
     * Fetch from the backend updated info about the current device
     *
     * @param deviceCreationListener: listener for callback to the caller
     *
     * @throws IllegalStateException when token is empty (make oAuth initialization first)
     */
    fun fetchDevice(deviceCreationListener: DeviceCreationListener) {
        Log.d(TAG, "load data about device")

        if (TextUtils.isEmpty(token)) {
            throw IllegalStateException("Token is empty, make oAuth initialization first")
        }

        val bearerToken = OAuthApiUtils.getAuthorisation(token)

        // No deviceId is passed here. Only the bearer token and the callback are handed to
        // NetworkManager.fetchDevice.
        NetworkManager.fetchDevice(bearerToken, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.i(TAG, "response=$response")
                if (JsonParser.isResponseCorrect(response)) {
                    dataHolder.saveDeviceData(response.toString())
                    deviceCreationListener.onDeviceCreationSuccess()
                } else {
                    deviceCreationListener.onDeviceCreationError(null)
                }
            }

            override fun executeOnError(error: VolleyError) {
                deviceCreationListener.onDeviceCreationError(error)
            }
        })
    }

    /**
     * Sends a minimal ping update for the device to the backend.
     * Does nothing but log when the token is empty.
     *
     * this is async and updates the dataHolder on response
     */
    fun makeActiveDeviceCall(deviceId: String,
                                listener: DeviceCreationListener?) {
        Log.d(TAG, "makeActiveDeviceCall backend")

        // This returns quietly instead of throwing, so the ping can be called before
        // initialisation finishes. The listener is not called in that case.
        if (TextUtils.isEmpty(token)) {
            Log.e(TAG, "Token is empty")
            return
        }

        val authorisation = OAuthApiUtils.getAuthorisation(token)

        // The ping body comes from getPingJson and goes to the same updateDevice call that the
        // full update uses.
        val jsonRequest = JsonApiGenerator.getPingJson(deviceId)
        NetworkManager.updateDevice(authorisation, deviceId, jsonRequest, object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) {
                Log.i(TAG, "makeActiveDeviceCall succeeded: $response")
                // As in updateDevice, the response overwrites the stored device data without an
                // isResponseCorrect check. Because listener is optional, a null listener means the
                // result is only stored and logged.
                dataHolder.saveDeviceData(response.toString())
                listener?.onDeviceCreationSuccess()

            }

            override fun executeOnError(error: VolleyError) {
                Log.e(TAG, " makeActiveDeviceCall failed", error)
                listener?.onDeviceCreationError(error)
            }
        })
    }

}
