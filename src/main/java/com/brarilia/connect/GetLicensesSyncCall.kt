/*
 * Fetches the licenses that match the key/value filters as a ConnectResponse, so callers handle
 * failures as values. HTTP errors come from parseError, and other exceptions are logged and
 * returned as Error with status "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.LicenseResourceArray
import retrofit2.HttpException

internal class GetLicensesSyncCall(
    private val filters: List<Pair<String, String>>
) {
    suspend fun execute(): ConnectResponse<LicenseResourceArray> {
        val action = "getLicenses"
        return try {
            // The filter pairs keep their list order when they are spread into the vararg call.
            ConnectResponse.Success(getLicenses(*filters.toTypedArray()))
        } catch (e: HttpException) {
            e.parseError()
        } catch (e: Exception) {
            val ex = e.wrapException(LicenseResourceArray::class)
            ConnectClient.logger.error("guardExceptionsSync", "fatal exception executing '$action'", ex)
            ConnectResponse.Error(status = "-1", message = "fatal exception executing '$action' $ex")
        }
    }
}
