package com.brarilia.vpn.startup

import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.util.AppPreferences

/**
 * Work done at points of the app's start.
 */
object StartupTasks {

    /** The onboarding has started: the first run is over, later starts are no longer first runs. */
    fun onFtuStarted() {
        AppPreferences.setFirstRunDone(BrariliaVPNApplication.instance)
    }
}
