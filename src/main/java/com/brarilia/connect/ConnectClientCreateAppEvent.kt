/*
 * Builds an app-event resource from the caller's instance id, type, name, properties and lifetime
 * increments, adds the current user id, device id and time, and sends it through the client's
 * resource-taking createAppEvent. The result goes to the onResult callback rather than being
 * returned, and the work runs inside guardExceptions under the label "createAppEvent".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date

internal suspend inline fun ConnectClient.createAppEvent(
    crossinline onResult: (ConnectResponse<Any>) -> Unit,
    appInstanceId: String,
    type: String,
    eventName: String,
    params: JsonObject,
    exp: JsonArray
) {
    guardExceptions(onResult, "createAppEvent") {
        val userId = getMyUserId()
        val deviceId = getMyDeviceId()
        val eventTime = convertTimestampToUTCFormatString(Date().time)

        val appEventResource = Resources.appEvent {
            it.uid = userId
            it.deviceId = deviceId
            it.appInstanceId = appInstanceId
            it.type = type
            it.eventName = eventName
            it.eventProperties = params
            it.userPropertiesToIncrementForLifetime = exp
            it.eventTime = eventTime
        }

        // Success is reported only after this call returns, and it carries an empty Any
        // placeholder rather than the created event.
        createAppEvent(appEventResource)

        onResult(ConnectResponse.Success(Any()))
    }
}
