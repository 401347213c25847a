package com.brarilia.connect.model

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to null, so an event can be built with only eventType set. parameters and
 * experiments stay raw Gson JSON, so their shape is not fixed here.
 */
data class AppEventAttributes (
        @SerializedName("event_type") var eventType: String? = null, //  string A short name or unique identifier for the event type.
        @SerializedName("name") var name: String? = null,//  string (optional) A human readable name for the event.
        @SerializedName("parameters") var parameters: JsonObject? = null, //  object (optional) Event parameters.
        @SerializedName("experiments")  var experiments: JsonArray? = null,//  array (optional) List of experiments associated with the event.
        @SerializedName("service")var service: String? = null, //  string (optional) Service
        @SerializedName("timestamp")var timestamp: String? = null,//    string (optional) Timestamp of the event

        ): Attributes()
