package com.brarilia.oauth2.model.listener

/**
 * Reads the stored trusted-device token before a login and receives a new one after it.
 */
interface TrustedTokenListener {
    fun onTrustedTokenRetrieved(): String?
    fun onTrustedTokenReceived(token: String)
}
