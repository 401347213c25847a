/*
 * Maps a device record from JSON to a Kotlin object for Gson, with each property bound through
 * SerializedName to a snake_case key and every value optional.
 */
package com.brarilia.connect.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also emits a no-argument constructor that Gson can use,
 * and keys absent from the JSON then keep null, or false for hidden and locked. Dates stay raw
 * strings, and others stays an untyped JsonObject holding whatever nested keys arrive. All
 * properties are var, so callers may change them after parsing.
 */
data class DeviceAttributes(
    @SerializedName("name")
    var name: String? = null,

    @SerializedName("alias")
    var alias: String? = null,

    @SerializedName("brand")
    var brand: String? = null,

    @SerializedName("hardware_id")
    var hardwareId: String? = null,

    @SerializedName("date_added")
    var dateAdded: String? = null,

    @SerializedName("date_updated")
    var dateUpdated: String? = null,

    @SerializedName("date_churned")
    var dateChurned: String? = null,

    @SerializedName("state")
    var state: String? = null,

    @SerializedName("os")
    var os: String? = null,

    @SerializedName("others")
    var others: JsonObject? = null,

    @SerializedName("model")
    var model: String? = null,

    @SerializedName("country")
    var country: String? = null,

    @SerializedName("type")
    var type: String? = null,

    @SerializedName("hidden")
    var hidden: Boolean? = false,

    @SerializedName("os_version")
    var osVersion: String? = null,

    @SerializedName("download_source")
    var downloadSource: String? = null,

    @SerializedName("agent_version")
    var agentVersion: String? = null,

    @SerializedName("agent_language")
    var agentLanguage: String? = null,

    @SerializedName("os_type")
    var osType: String? = null,

    @SerializedName("locked")
    var locked: Boolean? = false,

    @SerializedName("tracking_id")
    var trackingId: String? = null,

    @SerializedName("last_online")
    var lastOnline: String? = null
) : Attributes()
