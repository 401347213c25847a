package com.brarilia.vpn.ui.start

import com.brarilia.vpn.ui.splash.SplashActivity
import java.util.TimerTask

/**
 * The splash waits no longer than this timer: when it fires, the splash goes on.
 */
class SplashTimerTask(private val activity: SplashActivity) : TimerTask() {

    override fun run() {
        activity.runOnUiThread { activity.goNextForced(activity.myIntent) }
    }
}
