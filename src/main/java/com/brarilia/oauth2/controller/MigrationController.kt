package com.brarilia.oauth2.controller

import android.util.Log
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.network.NetworkManager

/**
 * Refreshes the session's tokens and moves an old account or hardware id over to OAuth.
 */
class MigrationController {

    val TAG = "MigrationController"

    /**
     * Trades the refresh token for new tokens, read as permanent ones when [isRegistered], else as
     * anonymous ones.
     */
    fun migrateAccessToken(refreshToken: String, isRegistered: Boolean, dataHolder: OAuthDataHolder,
                           refreshTokenListener: RefreshTokenListener) {
        Log.d(TAG, "migrateAccessToken isRegistered=$isRegistered")
        NetworkManager.fetchRefreshedOauthToken(refreshToken,
                MigrateAccessTokenListener(this, isRegistered, dataHolder, refreshTokenListener))
    }

    /**
     * Refreshes with the old token, then fetches the user and device and moves the device to
     * [newHardwareId] when it differs.
     */
    fun migrateOldAccountToOauth(refreshToken: String, isRegistered: Boolean, newHardwareId: String?,
                                 dataHolder: OAuthDataHolder, oAuthMigrationListener: OAuthMigrationListener?) {
        Log.d(TAG, "migrateOldAccountToOauth")
        migrateAccessToken(refreshToken, isRegistered, dataHolder,
                MigrateOldAccountToOauthListener(newHardwareId, this, oAuthMigrationListener))
    }

    fun migrateHardwareId(token: String, newHardwareId: String, dataHolder: OAuthDataHolder,
                          oAuthMigrationListener: OAuthMigrationListener?) {
        Log.d(TAG, "migrateHardwareId")
        DeviceController(token, dataHolder).updateDeviceHardwareid(dataHolder.oEdeviceId, newHardwareId,
                MigrateHardwareIdListener(oAuthMigrationListener, token, this))
    }
}
