/*
 * Runs once the device for the new SSO tokens has been fetched. It reads the device id the holder
 * now carries, stores it in Settings, and then either starts the app-instance fetch or reports
 * success straight to the activity. A missing device id or a device error ends in the activity's
 * onSsoAuthError.
 */
package com.brarilia.common.sso.webview

import android.util.Log
import com.android.volley.VolleyError
import com.brarilia.common.database.Settings
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.DeviceCreationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder

class SsoDeviceCreationListener(private val dataholder: OAuthDataHolder, private val activity: SsoWebActivity) : DeviceCreationListener {

    override fun onDeviceCreationSuccess() {

        val oedeviceId = dataholder.oEdeviceId
        if (oedeviceId.isNullOrEmpty()) {
            activity.onSsoAuthError()
            return
        }
        Log.i(SsoWebActivity.TAG, "oedeviceId=$oedeviceId")
        Settings.saveDeviceId(oedeviceId)


        val acronym = activity.appAcronym
        val service = activity.appService
        // The app-instance fetch runs only when startAuth was given both values; with either one
        // null the flow ends below in onAuthSuccess.
        if (acronym != null && service != null) {
            val oauthController = OAuthController(dataholder)
            // The activity is passed in, and its executeOnSuccess and executeOnError handlers log
            // the app-instances result.
            oauthController.fetchAppInstances(acronym, service, oedeviceId, activity, null)
            return
        }
        //it's ok not to send acronym and service, the app instances are then not fetched
        activity.onAuthSuccess()
    }

    override fun onDeviceCreationError(error: VolleyError?) {
        Log.e(SsoWebActivity.TAG, "onDeviceCreationError")
        activity.onSsoAuthError()
    }
}
