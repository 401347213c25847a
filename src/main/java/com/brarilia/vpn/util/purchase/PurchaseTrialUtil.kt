package com.brarilia.vpn.util.purchase

import android.app.Activity
import com.brarilia.vpn.ui.iab.BillingVpnActivity

/**
 * Starts purchases and the trial from an activity, through the billing screen.
 */
class PurchaseTrialUtil(private val activity: Activity) {

    var isActive = false

    fun purchase(sku: String, upsellType: Int, source: String) {
        if (isActive) BillingVpnActivity.start(activity, source)
    }

    fun startTrial() {
        if (isActive) BillingVpnActivity.start(activity, "trial")
    }
}
