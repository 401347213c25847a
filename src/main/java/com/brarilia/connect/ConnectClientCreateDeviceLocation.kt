/*
 * Combines the given coordinates, address, accuracy and time with this device's id into a location
 * resource. It sends the resource through the resource-taking createDeviceLocation and passes the
 * returned resource to onResult.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceLocationResource
import com.brarilia.connect.model.Resources

internal suspend inline fun ConnectClient.createDeviceLocation(
    crossinline onResult: (ConnectResponse<DeviceLocationResource>) -> Unit,
    latitude: Double,
    longitude: Double,
    address: String,
    acc: Int,
    time: String
) {
    guardExceptions(onResult, "createDeviceLocation") {
        val deviceId = getMyDeviceId()

        val deviceLocationResource = Resources.deviceLocation {
            it.deviceId = deviceId
            it.latitude = latitude
            it.longitude = longitude
            it.address = address
            it.accuracy = acc
            it.time = time
        }

        // Unlike createAppEvent, the value returned here is forwarded to the caller instead of an
        // empty placeholder.
        val result = createDeviceLocation(deviceLocationResource)

        onResult(ConnectResponse.Success(result))
    }
}
