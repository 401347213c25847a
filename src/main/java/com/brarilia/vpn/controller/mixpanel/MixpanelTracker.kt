package com.brarilia.vpn.controller.mixpanel

import shared.core.vpn.data.tracking.HeartbeatTracker

/**
 * The screens' analytics events, sent to the app's analytics project (Mixpanel) as the user
 * identified by [initialize].
 */
object MixpanelTracker {

    /** Sends the following events as the user with this id. */
    fun initialize(distinctId: String) {
        HeartbeatTracker.getMixpanel().identify(distinctId)
    }

    /** The id the analytics project knows this install by. */
    fun getDistinctId(): String = HeartbeatTracker.getMixpanel().distinctId

    fun track(eventName: String) {
        HeartbeatTracker.getMixpanel().track(eventName)
    }
}
