package com.brarilia.vpn.services

import com.google.gson.annotations.SerializedName

/**
 * One Wi-Fi network of the Flutter side's whitelist.
 */
data class WifiData(
    @SerializedName("ssid")
    var ssid: String,
    @SerializedName("bssid")
    var bssid: String,
)
