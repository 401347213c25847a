/*
 * Gson-mapped attribute sets for users, device locations, deployment URLs and apps. Each is a data
 * class extending Attributes, with every field nullable and defaulting to null, so a set can be
 * built with only the fields in use.
 */
package com.brarilia.connect.model

import com.google.gson.annotations.SerializedName

/**
 * Resources.user() fills only email, password and name; in documents it builds, the other fields
 * keep their null defaults.
 */
data class UserAttributes(
        @SerializedName("email") var email: String? = null,
        @SerializedName("password") var password: String? = null,
        @SerializedName("name") var name: String? = null,
        @SerializedName("crm_id") var crmId: String? = null,
        @SerializedName("first_name") var firstName: String? = null,
        @SerializedName("last_name") var lastName: String? = null,
        @SerializedName("profile_pic_small_url") var profilePicSmallUrl: String? = null,
        @SerializedName("gdpr_consent") var gdprConsent: String? = null,
        @SerializedName("gdpr_confirm") var gdprConfirm: String? = null,
        @SerializedName("optin") var optin: Boolean? = null
) : Attributes()

/**
 * Coordinates and accuracy are held as text, which is why Resources.deviceLocation() converts its
 * numbers with toString.
 */
data class DeviceLocationAttributes(
        @SerializedName("lat") var lat: String? = null,
        @SerializedName("lng") var lng: String? = null,
        @SerializedName("acc") var acc: String? = null,
        @SerializedName("time") var time: String? = null,
        @SerializedName("address") var address: String? = null
) : Attributes()

data class DeploymentUrlAttributes(
        @SerializedName("application_id") var applicationId: String? = null,
        @SerializedName("system") var system: String? = null,
        @SerializedName("email") var email: String? = null,
        @SerializedName("phone") var phone: String? = null,
        @SerializedName("url") var url: String? = null
) : Attributes()

data class AppAttributes(
        @SerializedName("name") var name: String? = null,
        @SerializedName("service") var service: String? = null
) : Attributes()
