package com.brarilia.vpn.ui.promo

import android.app.Activity
import android.widget.Toast
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.promo.BasePromoWebActivity
import com.brarilia.vpn.util.purchase.PurchaseTrialUtil

/**
 * This app's campaign page: the web site's campaign named by the intent (data ending in the app's
 * name, campaign JSON in EXTRA_CAMPAIGN) beside the VPN's own subscription. Answers RESULT_OK after
 * a valid purchase.
 */
class VpnPromoWebActivity : BasePromoWebActivity() {

    override fun onSkipAction() {
    }

    override fun onBuyAction() {
    }

    override fun onCloseAction() {
    }

    override fun onInventoryLoaded() {
    }

    override fun onPurchaseStarted() {
    }

    override fun onLoadError(noConnection: Boolean) {
    }

    override fun onFinishedPurchasing(purchase: Purchase?) {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onBillingError(message: IabResult?) {
        Toast.makeText(this, message?.message, Toast.LENGTH_LONG).show()
    }

    override fun isPurchaseValid(purchase: Purchase?): Boolean = purchase != null && purchase.sku in getManagedSKUs()

    override fun getDefaultSKU(): String = PurchaseTrialUtil.TRIAL_SKU
}
