/*
 * Gson model of the stored Wi-Fi settings; the JSON key wifiList maps to whitelistedWifiList.
 */
package com.brarilia.vpn.services

import com.google.gson.annotations.SerializedName

data class WifiManagerPersistentData(
    @SerializedName("detectionEnabled")
    var detectionEnabled: Boolean,
    @SerializedName("wifiList")
    var whitelistedWifiList: List<WifiData>,
)
