/*
 * Carries the fields of a token grant request, each serialized by Gson under the snake_case name
 * in its annotation, so one class can describe several kinds of grant.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Only grantType is required; callers fill the optional fields their grant kind uses, and the rest
 * stay null.
 */
data class AuthorizationGrant(
        @SerializedName("grant_type") val grantType: String,
        @SerializedName("client_id") val clientId: String? = null,
        @SerializedName("refresh_token") val refreshToken: String? = null,
        @SerializedName("username") val userName: String? = null,
        @SerializedName("password") val password: String? = null,
        @SerializedName("captcha") val captcha: String? = null,
        @SerializedName("partner") val partner: String? = null,
        @SerializedName("code") val code: String? = null,
        @SerializedName("token") val token: String? = null,
        @SerializedName("redirect_uri") val redirectUri: String? = null
)
