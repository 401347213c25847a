/*
 * Sends one fixed analytics event each time track() is called.
 */
package com.brarilia.vpn.util.tracking

import com.brarilia.vpn.core.tracking.EventTracker

/**
 * Tracks the connects.
 */
object ConnectedTracker {

    fun track() {
        EventTracker.trackEvent("VPN Connected")
    }
}
