/*
 * Update this device's app instance for the current app service and report the outcome through
 * onResult instead of throwing. The instance is found by service and device id, then patched with
 * the new state, status, FCM id and version.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import com.google.gson.JsonObject
import retrofit2.HttpException

internal suspend fun updateAppInstanceRequest(
    onResult: (ConnectResponse<AppInstanceResource>) -> Unit,
    newState: State,
    customStatus: JsonObject,
    fcmId: String,
    version: String
) {
    val tag = "updateAppInstance"
    try {
        val deviceId = ConnectClient.getMyDeviceId()

        val appInstance = getAppInstances(
            "app.service" to ConnectClient.appService,
            "device" to deviceId
        ).data.single()

        val appInstanceUpdate = Resources.appInstance {
            this.fcmId = fcmId
            this.state = newState
            this.customStatus = customStatus
            this.appVersion = version
        }

        val response = updateAppInstance(appInstance.id ?: error("app instance invalid id(null)"), appInstanceUpdate)

        onResult(ConnectResponse.Success(response))
    } catch (e: HttpException) {
        // HTTP failures go through parseError, so the server's error body shapes the result.
        onResult(parseError(e))
    } catch (e: Exception) {
        // any other failure is wrapped and reported as a generic error
        val wrapped = wrapException(e, AppInstanceResource::class)
        ConnectClient.logger.error("guardExceptions", "fatal exception executing '$tag'", wrapped)
        // Status "-1" marks a failure with no HTTP status, with the wrapped exception in the
        // title.
        onResult(ConnectResponse.Error("-1", null, null, "fatal exception executing '$tag' $wrapped", null))
    }
}
