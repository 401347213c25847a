/*
 * Reports how the consent upload ended as one tracked event per answer; neither the response body
 * nor the error's details are read.
 */
package com.brarilia.vpn.ui.start

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.vpn.core.tracking.EventTracker
import org.json.JSONObject

/**
 * Result of sending the user's consent time to the backend.
 */
class UserConsentCallback : NetworkResultListener {

    override fun executeOnSuccess(response: JSONObject) {
        EventTracker.track("User Consent Sent")
    }

    /**
     * A failed upload is only tracked, not logged.
     */
    override fun executeOnError(error: VolleyError) {
        EventTracker.track("User Consent Not Sent")
    }
}
