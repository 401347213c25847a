/*
 * Runs the rest of an old account's migration once its token refresh succeeds. It fetches the
 * user, then the device, and finally, if a new hardware id is supplied and differs from the stored
 * one, hands off to MigrationController.migrateHardwareId. Each step starts only from the previous
 * step's success callback, so the requests run strictly in that order. A failure at any step stops
 * the chain and reaches the OAuthMigrationListener with a tag naming that step: token refresh,
 * user creation or device creation.
 */
package com.brarilia.oauth2.controller

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.model.listener.RefreshTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import org.json.JSONObject

class MigrateOldAccountToOauthListener(private val newHardwareId: String?,
                                       private val controller: MigrationController,
                                       private val oAuthMigrationListener: OAuthMigrationListener?) : RefreshTokenListener {
    override fun onRefreshTokenSuccess(dataHolder: OAuthDataHolder) {
        // An empty permanent token falls back to the anonymous one; the chosen token authorizes
        // every later request in the chain and is the value passed to the success callback.
        val oAuthToken: String = if (dataHolder.permanentAccessToken.isEmpty()) {
            dataHolder.anonymousAccessToken
        } else {
            dataHolder.permanentAccessToken
        }

        val userController = UserController(oAuthToken)
        userController.fetchUser(object : UserCreationListener {
            override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
                val deviceController = DeviceController(oAuthToken, dataHolder)
                deviceController.fetchDevice(object : DeviceCreationListener {
                    override fun onDeviceCreationSuccess() {
                        // With no new id, or one equal to dataHolder.hardwareId, the migration
                        // finishes here; for example, stored "a" with new "b" triggers a
                        // migration, while stored "a" with new "a" does not.
                        if (newHardwareId != null) {
                            if (newHardwareId != dataHolder.hardwareId) {
                                Log.d(controller.TAG, "migrateHardwareId old " + dataHolder.hardwareId + "   new  " + newHardwareId)
                                controller.migrateHardwareId(oAuthToken, newHardwareId, dataHolder, oAuthMigrationListener)
                            } else {
                                Log.d(controller.TAG, "migrateHardwareId old and new hardware ids are the same, no need for migration")
                                oAuthMigrationListener?.oauthMigrationListenerSuccess(oAuthToken)
                            }
                        } else {
                            oAuthMigrationListener?.oauthMigrationListenerSuccess(oAuthToken)
                        }
                    }

                    override fun onDeviceCreationError(error: VolleyError?) {
                        // At this step, as at the user and refresh steps, a null error is dropped
                        // without notifying the migration listener.
                        error?.let {
                            oAuthMigrationListener?.oauthMigrationListenerError(it, "migrate_old_account_create_device")
                        }
                    }
                })
            }

            override fun onUserCreationError(error: VolleyError?) {
                error?.let {
                    oAuthMigrationListener?.oauthMigrationListenerError(it, "migrate_old_account_create_user")
                }
            }
        }, dataHolder)
    }

    override fun onRefreshTokenError(error: VolleyError?) {
        error?.let {
            oAuthMigrationListener?.oauthMigrationListenerError(it, "migrate_old_account_token_refresh")
        }
    }
}
