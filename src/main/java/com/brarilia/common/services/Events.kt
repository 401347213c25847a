package com.brarilia.common.services

import de.greenrobot.event.EventBus

/**
 * The common library's events, carried by the default EventBus.
 */
class Events private constructor(private val bus: EventBus) {

    /** Drops the sticky events, so a screen that is going away leaves none behind. */
    fun release() {
        bus.removeAllStickyEvents()
    }

    companion object {
        private val default = Events(EventBus.getDefault())

        @JvmStatic
        fun getDefault(): Events = default
    }
}
