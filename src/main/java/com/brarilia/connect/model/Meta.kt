package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Meta object to hold request metadata like captcha, email etc
 */
@ResourceTag
data class Meta(
        @SerializedName("send_email")
        var sendEmail: Boolean? = null,
        @SerializedName("send_sms")
        var sendSms: Boolean? = null,
        @SerializedName("send_verify_email")
        var sendVerifyEmail: Boolean? = null,
        @SerializedName("email")
        var email: String? = null,
        @SerializedName("phone_number")
        var phoneNumber: String? = null,
        @SerializedName("captcha")
        var captcha: String? = null,
        @SerializedName("third_party_details")
        var thirdPartyDetails: ThirdPartyDetails? = null,
        @SerializedName("timestamp")
        var timestamp: String? = null
)
