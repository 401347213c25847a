package com.brarilia.connect.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class AppInstanceAttributes(

    /**
     * The application instance status object.
     */
    @SerializedName("status") var status: JsonObject? = null,//  JsonObject (optional) The application instance status object
    /** Application state. */
    @SerializedName("state") var state: String? = null, //  string (optional) Application state.
    /** Timestamp when app is first registered */
    @SerializedName("date_added") var dateAdded: String? = null, //  string (optional) timestamp when app is first registered
    /** Timestamp of app registration last update */
    @SerializedName("date_updated") var dateUpdated: String? = null, //  string (optional) timestamp of registration last update
    /** Timestamp of the moment the application is uninstalled */
    @SerializedName("date_churned") var dateChurned: String? = null, //  string (optional) timestamp of the moment the application is uninstalled
    /** Application download source */
    @SerializedName("download_source") var downloadSource: String? = null, //  string (optional) Application download source
    /** Application bundle id */
    @SerializedName("bundle_id") var bundleId: String? = null, //  string (optional) Application bundle id
    /** Application version */
    @SerializedName("app_version") var appVersion: String? = null, //  string (optional) Application version
    /** Service id to register to */
    @SerializedName("service") var service: String? = null, //  string (optional) Service id
    @SerializedName("reg_id") var regId: String? = null //  string (optional) Registration id
): Attributes()
