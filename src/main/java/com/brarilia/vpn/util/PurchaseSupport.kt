package com.brarilia.vpn.util

import android.content.Context
import com.brarilia.vpn.ui.iab.BillingVpnActivity

class PurchaseSupport {
    companion object {
        /** True when the in-app billing screen can be offered. */
        fun isBillingSupported(context: Context): Boolean =
                context.packageManager.queryIntentActivities(android.content.Intent(context, BillingVpnActivity::class.java), 0).isNotEmpty()
    }
}
