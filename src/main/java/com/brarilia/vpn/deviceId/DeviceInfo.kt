package com.brarilia.vpn.deviceId

import android.content.Context
import android.content.pm.PackageManager

/**
 * Facts about the device and the installed app.
 */
object DeviceInfo {

    /** The app's version name, or "" when the package cannot be read. */
    @JvmStatic
    fun getAppVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        ""
    }
}
