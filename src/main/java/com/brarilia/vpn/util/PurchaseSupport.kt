package com.brarilia.vpn.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.NotificationManagerCompat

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
    }
}
