/*
 * Ends the hardware id step of a migration by turning the device request's outcome into an
 * OAuthMigrationListener callback that carries the access token. Success, and one specific error
 * code, both finish the migration successfully. Any other error fails it under the
 * "migrate_hardware_id" tag.
 */
package com.brarilia.oauth2.controller

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.OAuthMigrationListener
import com.brarilia.oauth2.utils.OAuthApiUtils

class MigrateHardwareIdListener(private val oAuthMigrationListener: OAuthMigrationListener?,
                                private val accessToken: String,
                                private val controller: MigrationController) : DeviceCreationListener {

    override fun onDeviceCreationSuccess() {
        oAuthMigrationListener?.oauthMigrationListenerSuccess(accessToken)
    }

    override fun onDeviceCreationError(error: VolleyError?) {
        // A null error produces no callback at all, so the migration listener hears nothing on
        // that path.
        error?.let {
            val (errorMessage, _, errorCode) = OAuthApiUtils.parseError(it)
            Log.e(controller.TAG, "device hardwareId migration executeOnError $errorMessage")

            // Per the log below, code "1100" means the device was already migrated, so it gets the
            // same success callback as onDeviceCreationSuccess.
            if (errorCode == "1100") {
                Log.e(controller.TAG, "no device hardwareId migration needed, device already migrated")
                oAuthMigrationListener?.oauthMigrationListenerSuccess(accessToken)
            } else {
                oAuthMigrationListener?.oauthMigrationListenerError(it, "migrate_hardware_id")
            }
        }
    }
}
