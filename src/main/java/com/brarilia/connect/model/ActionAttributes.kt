package com.brarilia.connect.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * custom starts as an empty JsonObject rather than null, so entries can be added without a null
 * check. equals and hashCode cover only these constructor properties, not anything held by
 * Attributes.
 */
data class ActionAttributes(
        /**
         *  The notification/IAM type where this action was initialized from.
         */
        @SerializedName("action_type")var actionType: String? = null,
        /**
         * Action status.
         */
        @SerializedName("status") var status: String? = null,
        @SerializedName("error_code") var errorCode: String? = null,
        @SerializedName("error_description") var errorDescription: String? = null,
        /**
         *   Custom data attached to the action.
         */
        @SerializedName("custom") var custom: JsonObject = JsonObject(),
        /**
         *   The date and time that the action was added.
         */
        @SerializedName("date_added") var dateAdded: String? = null,
        /**
         *   The date and time that the action was last updated.
         */
        @SerializedName("date_updated") var dateUpdated: String? = null

): Attributes()
