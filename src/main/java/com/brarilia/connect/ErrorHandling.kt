package com.brarilia.connect

import com.brarilia.connect.model.APIErrorsList
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.OAuthError
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import retrofit2.HttpException

/**
 *  These are two formats of error messages:
 *  per OAuth specs
 *  example:
 *   {
 *      "error": "invalid_client",
 *      "error_description": "Client credentials were not found in the headers or body"
 *   }
 *
 *
 *  and a more granular API Errors
 *  example:
 *  {
 *      "errors": [
 *          {
 *              "status": "404",
 *              "code": "tag_not_found",
 *              "title": "Not Found",
 *              "detail": "The requested tag was not found"
 *          }
 *      ]
 *  }
 *
 *  we need to parse the content of the error response and decide which type is it
 */

@PublishedApi
internal fun parseError(httpException: HttpException): ConnectResponse.Error {
    val errBody = httpException.response()?.errorBody()
    // With no body, only the status code and HTTP message are reported.
    if (errBody == null) {
        val status: String = httpException.code().toString()
        val title: String = httpException.message()

        return ConnectResponse.Error(status, null, null, title, null)
    }

    // Keeps x-brarilia* headers only, with keys lowercased. A repeated header keeps its last value.
    val headers = httpException.response()?.headers()?.toMultimap()
        ?.filter { (key) -> key.startsWith("x-brarilia", ignoreCase = true) }
        ?.map { (key, value) -> key.lowercase() to value.last()}
        ?.toMap() ?: emptyMap()

    // The body can be read only once, so the text is kept for parsing and logging.
    val errorText: String = errBody.string()
    try {
        val gson = Gson()
        val parser = JsonParser()
        val jsonTree: JsonElement = parser.parse(errorText)
        if (jsonTree.isJsonObject) {
            // An "errors" key marks the API format, and only its first entry is reported.
            if (jsonTree.asJsonObject.has("errors")) {
                val errorsList: APIErrorsList = gson.fromJson(jsonTree, APIErrorsList::class.java)
                // An empty list falls through to the generic error below.
                if (errorsList.errors.isNotEmpty()) {
                    val first = errorsList.errors.first()
                    return ConnectResponse.Error(
                        first.status,
                        first.detail,
                        first.code ?: "",
                        first.title,
                        headers
                    )
                }
            } else {
                // Any other JSON object is treated as an OAuth error, paired with the HTTP status
                // and message.
                val oauthError: OAuthError = gson.fromJson(jsonTree, OAuthError::class.java)
                return ConnectResponse.Error(
                    httpException.code().toString(),
                    oauthError.errorDescription,
                    oauthError.error,
                    httpException.message(),
                    headers
                )
            }
        }
    } catch (ex: JsonSyntaxException) {
        ConnectClient.logger.error("HttpExceptionParser", "error parsing response from server ($errorText)")
    } catch (ex: Exception) {
        ConnectClient.logger.error("HttpExceptionParser", "general error ($errorText)")
    }

    // Fallback for non-object JSON, parse failures and empty error lists. Headers are dropped
    // here.
    return ConnectResponse.Error(httpException.code().toString(), null, null, httpException.message(), null)
}

@JvmName("parseErrorOf")
internal fun HttpException.parseError(): ConnectResponse.Error = parseError(this)
