/*
 * Maps a license record from JSON to read-only properties that Gson binds to snake_case keys.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * With every parameter defaulted, a missing devices_limit leaves 0, missing is_beta_otc or expired
 * leaves false, and other missing keys leave null; expiration_date stays an unparsed string.
 */
data class LicenseAttributes(
    @SerializedName("type")
    val type: String? = null,

    @SerializedName("devices_limit")
    val devicesLimit: Int = 0,

    @SerializedName("runtime")
    val runtime: Int? = null,

    @SerializedName("runtime_unit")
    val runtimeUnit: String? = null,

    @SerializedName("expiration_date")
    val expirationDate: String? = null,

    @SerializedName("subscription")
    val subscription: Int? = null,

    @SerializedName("subscription_type")
    val subscriptionType: String? = null,

    @SerializedName("is_beta_otc")
    val isBetaOtc: Boolean? = false,

    @SerializedName("renewal_link")
    val renewalLink: String? = null,

    @SerializedName("expired")
    val expired: Boolean? = false
): Attributes()
