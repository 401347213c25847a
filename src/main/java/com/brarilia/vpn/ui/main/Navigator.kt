package com.brarilia.vpn.ui.main

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.brarilia.vpn.BrariliaVPNApplication

/**
 * Where the app goes: the main screen is MainActivityNew (the drawer with the VPN connection
 * fragment). It is named by class name, so the route holds while that screen is built elsewhere.
 */
class Navigator {

    companion object {
        const val MAIN_ACTIVITY = "com.brarilia.vpn.v2.ui.main.MainActivityNew"

        /** The screen the app starts on once the onboarding is done. */
        @JvmStatic
        fun getStartIntent(context: Context): Intent = getMainIntent(context)

        @JvmStatic
        fun getMainIntent(context: Context): Intent = Intent().setClassName(context, MAIN_ACTIVITY)

        @JvmStatic
        fun getIntent(context: Context): Intent = getMainIntent(context)

        @JvmStatic
        fun createIntent(context: Context): Intent = getMainIntent(context)

        @JvmStatic
        fun getHomeActivity(context: Context): Class<*> = Class.forName(MAIN_ACTIVITY, false, context.classLoader)

        /** Whether a task of this app holds the main screen. */
        @JvmStatic
        fun isMainActivityRunning(): Boolean {
            val context = BrariliaVPNApplication.instance
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            return manager.appTasks.any { task ->
                val info = task.taskInfo
                info.baseActivity?.className == MAIN_ACTIVITY || info.topActivity?.className == MAIN_ACTIVITY
            }
        }

        @JvmStatic
        fun isMainAlive(): Boolean = isMainActivityRunning()
    }
}
