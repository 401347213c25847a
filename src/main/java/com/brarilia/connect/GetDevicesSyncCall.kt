/*
 * Lists the devices that match the key/value filters and wraps the result in a ConnectResponse.
 * HTTP errors are turned into a response by parseError, and any other exception is logged and
 * converted to Error with status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceResourceArray
import retrofit2.HttpException

internal class GetDevicesSyncCall(
    private val filters: List<Pair<String, String>>
) {
    suspend fun execute(): ConnectResponse<DeviceResourceArray> {
        val action = "getDevicesSync"
        return try {
            ConnectResponse.Success(getDevices(*filters.toTypedArray()))
        } catch (e: HttpException) {
            e.parseError()
        } catch (e: Exception) {
            // wrapException is given the expected result type before the wrapped exception is
            // logged and placed in the message.
            val ex = e.wrapException(DeviceResourceArray::class)
            ConnectClient.logger.error("guardExceptionsSync", "fatal exception executing '$action'", ex)
            ConnectResponse.Error(status = "-1", message = "fatal exception executing '$action' $ex")
        }
    }
}
