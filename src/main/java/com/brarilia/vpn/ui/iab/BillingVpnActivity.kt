/*
 * Runs one subscription purchase. The SKU comes from the intent or defaults to the trial SKU, and
 * the base billing activity loads the inventory for it. The buy button stays disabled until that
 * inventory arrives. A completed purchase goes to Licensing.processPurchase. Its success, its
 * error or a billing complaint each open UpgradeResultsActivity with a success flag and a message,
 * then close this screen. The opening source is tracked as an event.
 */
package com.brarilia.vpn.ui.iab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.brarilia.common.licensing.Licensing
import com.brarilia.common.licensing.ProcessPurchaseCallback
import com.brarilia.common.licensing.PurchaseLicenseBaseActivity
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.licensing.utils.ProductType
import com.brarilia.vpn.R
import com.brarilia.vpn.core.tracking.EventTracker
import com.brarilia.vpn.util.auth.OauthInit
import com.brarilia.vpn.util.purchase.PurchaseTrialUtil

/**
 * The upgrade screen, opened from the upgrade banner and the drawer: sells the subscription the
 * intent names (else the app's own) through in-app billing, has the backend process the purchase
 * and shows the outcome on UpgradeResultsActivity.
 */
class BillingVpnActivity : PurchaseLicenseBaseActivity(), ProcessPurchaseCallback {

    /**
     * Lazy because the intent can only be read once the activity exists; the same value is
     * returned as the only managed SKU.
     */
    private val sku: String by lazy { intent.getStringExtra(PurchaseTrialUtil.EXTRA_SKU) ?: PurchaseTrialUtil.TRIAL_SKU }
    private var inventory: Inventory? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing_vpn)
        val source = intent.getStringExtra(EXTRA_SOURCE) ?: ""
        EventTracker.trackEvent("Upgrade Screen Shown $source")
        findViewById<TextView>(R.id.billingClose).setOnClickListener { finish() }
        // Buying waits for the inventory, as the billing helper wants.
        setWaitScreen(inventory == null)
        // The purchase always starts for the one SKU; the button becomes enabled only after
        // onInventoryAvailable has run.
        findViewById<Button>(R.id.billingBuy).setOnClickListener { launchPurchaseSubscription(sku) }
    }

    override fun getManagedSKUs(): Collection<String> = listOf(sku)

    override fun onInventoryAvailable(inventory: Inventory) {
        this.inventory = inventory
        setWaitScreen(false)
    }

    override fun setWaitScreen(state: Boolean) {
        // The wait state only toggles the buy button: true disables it and false enables it.
        findViewById<Button>(R.id.billingBuy)?.isEnabled = !state
    }

    override fun complain(result: IabResult) {
        showResult(false, result.message)
    }

    override fun onConsumeCompleted(purchase: Purchase) {
    }

    /** A purchase counts once the backend has processed it into the user's licence. */
    override fun onPurchaseCompleted(purchase: Purchase) {
        // Disables buying again while the backend processes the purchase.
        setWaitScreen(true)
        // The SKU details come from the loaded inventory and are null if no inventory was loaded;
        // the purchase is processed as a subscription under the app's acronym.
        Licensing.processPurchase(this, purchase, inventory?.getSkuDetails(purchase.sku), OauthInit.APP_ACRONYM,
                ProductType("subscriptions"), true, this)
    }

    override fun onProcessPurchaseSuccessful(isProEnabled: Boolean) {
        // A processed purchase that did not turn pro on is reported with a false flag and the
        // pending text, not the done text.
        showResult(isProEnabled, getString(if (isProEnabled) R.string.v2_billing_done else R.string.v2_billing_pending))
    }

    override fun onProcessPurchaseError(statusCode: Int, message: String?) {
        showResult(false, message)
    }

    private fun showResult(success: Boolean, message: String?) {
        UpgradeResultsActivity.start(this, success, message)
        finish()
    }

    companion object {
        const val EXTRA_SOURCE = "source"

        fun start(context: Context, source: String) {
            val intent = Intent(context, BillingVpnActivity::class.java).putExtra(EXTRA_SOURCE, source)
            // Starting an activity from a context that is not an Activity, such as the
            // application, requires the new-task flag.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
