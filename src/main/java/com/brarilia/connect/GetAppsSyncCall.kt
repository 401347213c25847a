/*
 * Lists the apps that match the given key/value filters and returns a ConnectResponse instead of
 * throwing. HTTP failures are parsed from the response, and any other exception is logged and
 * returned as an Error with status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppResourceArray
import com.brarilia.connect.model.ConnectResponse
import retrofit2.HttpException

internal class GetAppsSyncCall(
    private val filters: List<Pair<String, String>>
) {
    suspend fun execute(): ConnectResponse<AppResourceArray> {
        val action = "getAppsSync"
        return try {
            // The list is spread into varargs in its original order, so an empty list passes no
            // pairs.
            ConnectResponse.Success(getApps(*filters.toTypedArray()))
        } catch (e: HttpException) {
            e.parseError()
        } catch (e: Exception) {
            val ex = e.wrapException(AppResourceArray::class)
            ConnectClient.logger.error("guardExceptionsSync", "fatal exception executing '$action'", ex)
            ConnectResponse.Error(status = "-1", message = "fatal exception executing '$action' $ex")
        }
    }
}
