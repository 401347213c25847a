/*
 * Attaches a stored bearer token to outgoing OkHttp requests. When a 401 comes back, it reads the
 * OAuth error code from the body and, for a few codes, refreshes the token through
 * ConnectClient.refreshTokenSync and retries once. Token state lives in TokenPersist. It is loaded
 * up front when the caller set no Authorization header, and otherwise loaded only after a 401. It
 * is cleared when the refresh reports ERROR_AUTH_INVALID_REAUTH. Where no token or no usable 401
 * body is available, a locally built response carrying an error status is returned in place of a
 * real one.
 */
package com.brarilia.connect

import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.EMPTY_OAUTH_TOKEN
import com.brarilia.connect.model.OAuthError
import com.google.gson.Gson
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import java.io.IOException
import java.nio.charset.Charset

internal class AuthorizationInterceptor(private var tokenPersist: TokenPersist) : Interceptor {

    private val UTF8 = Charset.forName("UTF-8")
    private val TAG = "AuthorizationInterceptor"

    private val gson = Gson()


    /**
     * Pipeline:
     *  - Tries to connect with the actual token
     *  - if this request is 401 then then try to refresh tokens and try to connect again with the refreshed token
     *  - if refresh token failed we can not do anything, return the error
     *  - if the initial request already had an authorization header we will rely direct on the refresh token
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        var currentToken = EMPTY_OAUTH_TOKEN
        // True when the caller did not set Authorization; only then is a token loaded and
        // attached, otherwise currentToken stays EMPTY_OAUTH_TOKEN until a 401 forces a load.
        val withAuthorization = originalRequest.header("Authorization") == null
        if (withAuthorization) {
            val loadedToken = tokenPersist.load()
            if (loadedToken == null) {
                // With no stored token, chain.proceed is never called; the caller gets a built
                // response whose HTTP code is ERROR_REQUIRES_AUTHORIZATION.
                return buildErrorResponse(ConnectClient.ERROR_REQUIRES_AUTHORIZATION, originalRequest)
            } else {
                currentToken = loadedToken
            }
        }

        val builder = originalRequest.newBuilder()
                .also {
                    if (withAuthorization) {
                        it.addHeader("Authorization", "Bearer ${currentToken.accessToken}")
                        ConnectClient.logger.debug(TAG, "Bearer token attached")
                    }
                }
                .addHeader("Accept", "application/json")
                .addHeader("Content", "application/json")

        val request = builder.build()

        // The response from chain.proceed is either returned directly or, on the refresh paths,
        // closed before being replaced.
        val response = chain.proceed(request)

        if (response.code == 401) {
            val responseBody = response.body
            if (responseBody != null) {
                val contentLength = responseBody.contentLength()
                // Any parsing exception becomes null, and a null status skips every branch below
                // so the original 401 is returned.
                val status = try {
                    getResponseErrorCode(response, contentLength)
                } catch (cause: Exception) {
                    null // Not caring about errors
                }
                if (status != null) {
                    // Only these three OAuth error codes lead to a refresh; any other code,
                    // including the empty string from an empty body, returns the 401 as it is.
                    if (status != "invalid_client" && status != "invalidated_token" && status != "expired_token") return response
                    // A request carrying an OAuthRefresh header is never refreshed again. Its body
                    // is copied into a buffer only for the log line, and a failed read leaves
                    // bodyString null.
                    if (request.header("OAuthRefresh") != null) {
                        val body = request.body
                        var bodyString: String? = null
                        if (body != null) {
                            try {
                                val buffer = Buffer()
                                body.writeTo(buffer)
                                bodyString = buffer.readString(UTF8)
                            } catch (e: IOException) {
                            }
                        }
                        ConnectClient.logger.error(TAG, "pre-authorized call got 401($status) (${request.url} " +
                                "authorization: <redacted> body: $bodyString)")
                        return response
                    }

                    // Reached when the caller supplied its own Authorization header, so the stored
                    // token is loaded now to obtain a refresh token.
                    if (currentToken == EMPTY_OAUTH_TOKEN) {
                        val loadedToken = tokenPersist.load()
                        if (loadedToken == null) {
                            response.close()
                            return buildErrorResponse(ConnectClient.ERROR_REQUIRES_AUTHORIZATION, request)
                        } else {
                            currentToken = loadedToken
                        }
                    }
                    // Blocks the calling thread until the refresh completes.
                    val refreshResult = ConnectClient.refreshTokenSync(currentToken)
                    if (refreshResult is ConnectResponse.Success) {
                        val newRequest = request.newBuilder()
                                .header("Authorization", "Bearer ${refreshResult.result.accessToken}")
                                .build()
                        // The retry happens once, after the 401 is closed; its response is returned
                        // even if it is another 401.
                        response.close()
                        return chain.proceed(newRequest)
                    } else if (refreshResult is ConnectResponse.Error) {
                        if (refreshResult.status == ConnectClient.ERROR_AUTH_INVALID_REAUTH.toString()) {
                            ConnectClient.logger.error(TAG, "OAuth token couldn't be refreshed(invalid token or expired" +
                                    " refresh token) => current token cleared")
                            tokenPersist.clear()
                            response.close()
                            return buildErrorResponse(ConnectClient.ERROR_AUTH_INVALID_REAUTH, request)
                        }
                    }
                }
            } else {
                // A 401 without a body is replaced by a built ERROR_REQUIRES_AUTHORIZATION
                // response.
                return buildErrorResponse(ConnectClient.ERROR_REQUIRES_AUTHORIZATION, request)
            }
        }
        return response
    }

    private fun getResponseErrorCode(response: Response, contentLength: Long): String? {
        // A negative length means the size is unknown, so up to Long.MAX_VALUE bytes are peeked.
        // peekBody copies without consuming, so the original response stays readable for the
        // caller.
        val contentReader = response.peekBody(if (contentLength < 0) Long.MAX_VALUE else contentLength)
        // An empty body returns an empty string rather than null, which intercept treats as a
        // known code that does not qualify for refresh.
        if (contentReader.contentLength() > 0) {
            val oauthError = gson.fromJson(contentReader.string(), OAuthError::class.java) ?: return null
            return oauthError.error
        } else
            return ""

    }

    /**
     * Builds a response without any network call. The status argument becomes the HTTP code, and
     * the JSON body has an empty error field with the request URL embedded in error_description;
     * the original request is attached to the response.
     */
    private fun buildErrorResponse(@Status status: Int, originalRequest: Request): Response {
        return Response.Builder()
                .protocol(Protocol.HTTP_1_1)
                .code(status)
                .message("Requires authorization")
                .body(ResponseBody.create("application/json".toMediaTypeOrNull(),
                        """
                        {
                            "error": "",
                            "error_description": "This request needs authorization and no authorization could be loaded. Have you forgot to authenticate user/device? (${originalRequest.url}"
                        }
                    """.trimIndent()))
                .request(originalRequest)
                .build()
    }


}
