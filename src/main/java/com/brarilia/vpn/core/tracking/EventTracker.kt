package com.brarilia.vpn.core.tracking

import timber.log.Timber

object EventTracker {

    fun trackEvent(event: String) {
        Timber.i("event: %s", event)
    }
}
