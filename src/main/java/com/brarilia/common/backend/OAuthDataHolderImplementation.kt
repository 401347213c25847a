/*
 * Reads every token, date and id from the given holder once, in the constructor, and then serves
 * them from memory, so later changes to that holder are not seen. The token and expiration save
 * methods change only these fields and write nothing back; the last three save methods do nothing.
 */
package com.brarilia.common.backend

import android.os.SystemClock
import com.brarilia.oauth2.model.listener.OAuthDataHolder

/**
 * Object added to be independent of implementation of the OAuthDataHolder interface
 *
 * @param dataHolder OAuthDataHolder whose values are copied
 */
class OAuthDataHolderImplementation(dataHolder: OAuthDataHolder) : OAuthDataHolder {
    /**
     * Kept as var so that saveExpirationDate can replace it together with savedDate.
     */
    private var expirationDate: Long = dataHolder.expirationDate
    override fun getExpirationDate() = expirationDate
    private var savedDate: Long = dataHolder.savedDate
    override fun getSavedDate() = savedDate
    private var anonymousAccessToken: String = dataHolder.anonymousAccessToken
    override fun getAnonymousAccessToken() = anonymousAccessToken
    private var permanentAccessToken: String = dataHolder.permanentAccessToken
    override fun getPermanentAccessToken() = permanentAccessToken
    private var refreshToken: String = dataHolder.refreshToken
    override fun getRefreshToken() = refreshToken
    override fun savePermanentAccessToken(token: String) {
        permanentAccessToken = token
    }

    /**
     * The ids from here on are val, because no save method in this class changes them.
     */
    private val appInstance: String = dataHolder.appInstance
    override fun getAppInstance() = appInstance
    private val appInstanceId: String? = dataHolder.appInstanceId
    override fun getAppInstanceId() = appInstanceId
    private val oEdeviceId: String = dataHolder.oEdeviceId
    override fun getOEdeviceId() = oEdeviceId
    private val hardwareId: String = dataHolder.hardwareId
    override fun getHardwareId() = hardwareId
    private val oEuserId: String = dataHolder.oEuserId
    override fun getOEuserId() = oEuserId
    private val fcmToken: String? = dataHolder.fcmToken
    override fun getFcmToken() = fcmToken

    override fun savePermanentAnonymousAccessToken(token: String) {
        anonymousAccessToken = token
    }

    override fun saveRefreshToken(token: String) {
        refreshToken = token
    }

    override fun saveExpirationDate(expireIn: Long) {
        expirationDate = expireIn
        // elapsedRealtime counts from boot, not wall-clock time, so this value only compares with
        // other elapsedRealtime readings from the same boot.
        savedDate = SystemClock.elapsedRealtime()
    }

    override fun saveAppInstance(appInstance: String) {}
    override fun saveDeviceData(deviceData: String) {}
    override fun saveUserData(userData: String) {}
}
