package com.brarilia.vpn.util.purchase

import android.app.Activity
import android.content.Intent
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.core.tracking.EventTracker
import com.brarilia.vpn.util.LicenseType
import com.brarilia.vpn.util.PurchaseSupport
import com.brarilia.vpn.util.UpgradeDialog

/**
 * Starts a purchase or a trial for a screen: through the billing screen where in-app billing is
 * supported, else the upgrade dialog.
 */
class PurchaseTrialUtil(private val activity: Activity) : IPurchase {

    /** Off while the owning screen is in the background: no purchase is started then. */
    var isActive = true
    var regularChecksEnabled = true

    fun purchaseTrial(sku: String = TRIAL_SKU, upsellType: Int = UPSELL_TRIAL, source: String = "") {
        purchase(sku, upsellType, source)
    }

    fun startTrial() {
        purchaseTrial(source = "Trial Banner")
    }

    override fun purchase(sku: String, upsellType: Int, source: String) {
        if (!isActive) return
        EventTracker.trackEvent("Purchase Started $source")
        if (PurchaseSupport.isBillingSupported(activity)) {
            activity.startActivity(Intent().setClassName(activity, BILLING_ACTIVITY)
                    .putExtra(EXTRA_SKU, sku).putExtra(EXTRA_UPSELL_TYPE, upsellType).putExtra(EXTRA_SOURCE, source))
        } else {
            UpgradeDialog().show(activity)
        }
    }

    companion object {
        const val TRIAL_SKU = "vpn_trial"
        const val UPSELL_TRIAL = 1
        const val TRIAL_DURATION_KEY = "TRIAL_DURATION_KEY"
        const val BILLING_ACTIVITY = "com.brarilia.vpn.ui.iab.BillingVpnActivity"
        const val EXTRA_SKU = "sku"
        const val EXTRA_UPSELL_TYPE = "upsell_type"
        const val EXTRA_SOURCE = "source"

        /** A trial can be had when its duration is known and the user has no licence yet. */
        val isTrialAvailable: Boolean
            get() {
                val context = BrariliaVPNApplication.instance
                return SharedPreferencesUtilities.getString(context, TRIAL_DURATION_KEY).isNotEmpty() && !LicenseType.get(context).hasLicense()
            }
    }
}
