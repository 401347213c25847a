/*
 * Fetches one app by id and returns the outcome as a ConnectResponse instead of throwing. A found
 * app becomes Success, an HTTP error goes through parseError, and any other exception is logged
 * and returned as Error.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppResource
import com.brarilia.connect.model.ConnectResponse
import retrofit2.HttpException

internal class GetAppSyncCall(
    private val id: String
) {
    suspend fun execute(): ConnectResponse<AppResource> {
        val action = "getAppSync"
        return try {
            ConnectResponse.Success(getApp(id))
        } catch (e: HttpException) {
            e.parseError()
        } catch (e: Exception) {
            val ex = e.wrapException(AppResource::class)
            ConnectClient.logger.error("guardExceptionsSync", "fatal exception executing '$action'", ex)
            // The status "-1" is not an HTTP code, so it separates local failures from
            // server-reported ones.
            ConnectResponse.Error(status = "-1", message = "fatal exception executing '$action' $ex")
        }
    }
}
