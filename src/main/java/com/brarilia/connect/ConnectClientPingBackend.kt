package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import retrofit2.HttpException

/**
 * Pings the backend and hands back the country code reported in the response headers,
 * or an empty string when the header is missing.
 */
suspend fun ConnectClient.pingBackend(onResult: (ConnectResponse<String>) -> Unit) {
    val name = "pingBackend"
    try {
        val response = ping(basicToken)
        // A missing country header still counts as success, with an empty string.
        val userCountry = response.headers()[HEADER_COUNTRY_CODE_KEY] ?: ""
        onResult(ConnectResponse.Success(userCountry))
    } catch (ex: HttpException) {
        // HTTP failures go to parseError; any other exception becomes error "-1".
        onResult(parseError(ex))
    } catch (ex: Exception) {
        val fatal = ex.wrapException(String::class)
        this.logger.error("guardExceptions", "fatal exception executing '$name'", fatal)
        onResult(ConnectResponse.Error(
                status = "-1",
                message = "fatal exception executing '$name' $fatal"
        ))
    }
}
