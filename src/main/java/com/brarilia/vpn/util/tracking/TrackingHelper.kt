package com.brarilia.vpn.util.tracking

import com.brarilia.vpn.controller.mixpanel.MixpanelTracker

/**
 * Analytics events of the app's life.
 */
object TrackingHelper {

    const val APP_START = "App Start"

    /** The main screen came to the front. */
    fun trackAppStart() {
        MixpanelTracker.track(APP_START)
    }
}
