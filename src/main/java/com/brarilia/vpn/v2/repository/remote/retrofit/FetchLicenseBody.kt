package com.brarilia.vpn.v2.repository.remote.retrofit

/**
 * Body of the licence request: the client version, the device and the store purchase, if any.
 */
data class FetchLicenseBody(
        val version: String,
        val deviceId: String,
        val productId: String,
        val purchaseToken: String,
        val orderId: String)
