package com.brarilia.vpn.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brarilia.vpn.service.AppMonitoringService

/**
 * Whether in-app purchases can be made here: billing goes through the Play Store app, so it is
 * supported only where that app is installed.
 */
class PurchaseSupport {

    companion object {
        private const val PLAY_STORE_PACKAGE = "com.android.vending"

        @JvmStatic
        fun isBillingSupported(context: Context): Boolean = try {
            context.packageManager.getPackageInfo(PLAY_STORE_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        @JvmStatic
        fun isSupported(context: Context): Boolean = isBillingSupported(context)

        @JvmStatic
        fun isAvailable(activity: Activity): Boolean = isBillingSupported(activity)

        /** Purchases are tied to an account: only a signed-in user is registered. */
        @JvmStatic
        fun isRegistered(context: Context): Boolean = AccountUtils.isSignedIn(context)

        /** The extra that carries the URL of the page a web screen opens. */
        @JvmStatic
        fun getUrlPageKey(): String = "url_page"

        @JvmStatic
        fun clearNotification(context: Context, notificationId: Int) {
            NotificationManagerCompat.from(context).cancel(notificationId)
        }

        /** Starts the watch of network changes (AppMonitoringService) unless it already runs. */
        @JvmStatic
        fun tryRegisterNetworkChange(context: Context) {
            if (!AppMonitoringService.Companion.isRunning()) {
                ContextCompat.startForegroundService(context, Intent(context, AppMonitoringService::class.java))
            }
        }

        /** A byte count for people: "1.5 MB" in powers of 1000 when [si], else "1.4 MiB" in powers of 1024. */
        @JvmStatic
        fun formatTraffic(bytes: Long, si: Boolean): String {
            val unit = if (si) 1000 else 1024
            if (bytes < unit) return "$bytes B"
            val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt().coerceAtMost(6)
            val prefix = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
            return String.format(java.util.Locale.US, "%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), prefix)
        }
    }
}
