/*
 * Derive an app version label and a coarse device class from a Context.
 */
package com.brarilia.connect

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

internal fun getAppVersion(appContext: Context) = try {
    // For example, versionName 2.1 and versionCode 45 give "2.1.45".
    val packageInfo: PackageInfo? = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
    "${packageInfo?.versionName}.${packageInfo?.versionCode}"
} catch (ex: PackageManager.NameNotFoundException) {
    "unknown"
}

internal fun getDeviceType(appContext: Context): String =
    when {
        // A smallest width of 600dp or more counts as a tablet.
        appContext.resources.configuration.smallestScreenWidthDp >= 600 -> "tablet"
        else -> "phone"
    }
