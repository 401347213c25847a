package com.brarilia.vpn.util

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager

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
    }
}
