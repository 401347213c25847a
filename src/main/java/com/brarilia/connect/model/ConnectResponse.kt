package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * The outcome of a Connect call: its result, or the error that the server or the client reported.
 */
sealed class ConnectResponse<out T> {

    data class Success<out T>(val result: T) : ConnectResponse<T>()

    /**
     * @param status HTTP status or one of the client codes 600-603, "-1" for a failure without one
     * @param detail the server's description of the error
     * @param code the server's error code (OAuth "error" or the JSON:API "code")
     * @param message a title or message
     * @param headers the x-brarilia* response headers, keys lowercase; kept as [extraHeaders]
     */
    class Error(
            val status: String,
            val detail: String? = null,
            val code: String? = null,
            val message: String? = null,
            headers: Map<String, String>? = null
    ) : ConnectResponse<Nothing>() {
        val extraHeaders: Map<String, String> = headers.orEmpty()

        override fun toString(): String = "Error(status=$status, detail=$detail, code=$code, message=$message, extraHeaders=$extraHeaders)"
    }
}

/**
 * What a sign-in gives: the user, this device and this app's instance on it, the token of the
 * session and, after a trusted-device login, the trusted token from the "x-brarilia-token" header.
 */
data class AuthResources(
        @SerializedName("user") val user: UserResource,
        @SerializedName("device") val device: DeviceResource,
        @SerializedName("app_instance") val appInstance: AppInstanceResource,
        @SerializedName("trusted_token") val trustedToken: String? = null,
        @SerializedName("token") val token: OAuthToken? = null
)

/**
 * An OAuth token as the token endpoint gives it; [date] is set when it is saved.
 */
data class OAuthToken(
        @SerializedName("access_token") val accessToken: String = "",
        @SerializedName("refresh_token") val refreshToken: String = "",
        @SerializedName("expires_in") val expiresIn: Long = 0,
        @SerializedName("token_type") val tokenType: String? = null,
        @SerializedName("grant_type") var grantType: String? = null,
        @SerializedName("date") var date: Long = 0
)

val EMPTY_OAUTH_TOKEN = OAuthToken()

/** The OAuth error format. */
data class OAuthError(
        @SerializedName("error") val error: String? = null,
        @SerializedName("error_description") val errorDescription: String? = null
)

/** The JSON:API error format. */
data class APIErrorsList(@SerializedName("errors") val errors: List<APIError> = emptyList())

data class APIError(
        @SerializedName("status") val status: String = "",
        @SerializedName("code") val code: String? = null,
        @SerializedName("title") val title: String? = null,
        @SerializedName("detail") val detail: String? = null
)
