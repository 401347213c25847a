/*
 * Builds the same app event as the callback variant, but returns the ConnectResponse directly and
 * can take an optional epoch-millisecond event time for events that happened earlier.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.Date

internal suspend inline fun ConnectClient.createAppEventSync(
    eventTime: Long? = null,
    appInstanceId: String,
    type: String,
    eventName: String,
    params: JsonObject,
    exp: JsonArray
): ConnectResponse<Any> {
    return guardExceptionsSync("createAppEvent") {
        val userId = getMyUserId()
        val deviceId = getMyDeviceId()
        // Falls back to the current time when no event time is given
        val formattedEventTime = convertTimestampToUTCFormatString(eventTime ?: Date().time)

        val appEventResource = Resources.appEvent {
            it.uid = userId
            it.deviceId = deviceId
            it.appInstanceId = appInstanceId
            it.type = type
            it.eventName = eventName
            it.eventProperties = params
            it.userPropertiesToIncrementForLifetime = exp
            it.eventTime = formattedEventTime
        }

        // If this call throws, the Success return below is skipped and the result is left to
        // guardExceptionsSync.
        createAppEvent(appEventResource)

        // Because guardExceptionsSync takes this lambda inline, this bare return exits
        // createAppEventSync itself with the Success value.
        return ConnectResponse.Success(Any())
    }
}
