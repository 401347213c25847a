/*
 * Implements OAuthDataHolder in memory with one piece of state: savePermanentAnonymousAccessToken
 * writes the token field and getAnonymousAccessToken returns it. Every other save method discards
 * its argument, and every other getter returns an empty string, zero or null, whatever was saved
 * before.
 */
package com.brarilia.oauth2.mocks

import com.brarilia.oauth2.model.listener.OAuthDataHolder

class OAuthDataHolderMock : OAuthDataHolder {

    /**
     * Starts empty, so getAnonymousAccessToken returns an empty string until a token is saved or
     * this public field is assigned.
     */
    var token = ""

    override fun getPermanentAccessToken(): String = ""

    override fun savePermanentAnonymousAccessToken(token: String) {
        this.token = token
    }

    override fun getAnonymousAccessToken(): String = token

    override fun savePermanentAccessToken(token: String) = Unit

    override fun saveRefreshToken(token: String) = Unit
    override fun getRefreshToken(): String = ""

    override fun saveExpirationDate(expireIn: Long) = Unit
    override fun getExpirationDate(): Long = 0

    override fun saveDeviceData(deviceData: String) = Unit
    override fun getHardwareId(): String = ""
    override fun getOEdeviceId(): String = ""

    override fun saveAppInstance(appInstance: String) = Unit
    override fun getAppInstance(): String = ""
    override fun getAppInstanceId(): String = ""

    override fun getFcmToken(): String? = null

    override fun saveUserData(userData: String) = Unit
    override fun getOEuserId(): String = ""

    override fun getSavedDate(): Long = 0
}
