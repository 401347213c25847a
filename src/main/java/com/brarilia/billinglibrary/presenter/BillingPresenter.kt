package com.brarilia.billinglibrary.presenter

import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.vpn.util.ActivityBillingHelper

/**
 * The billing state of a screen: on creation it asks the store what the user has bought.
 */
class BillingPresenter(billingHelper: ActivityBillingHelper) {

    /** What the store holds as bought; null until it answered or when billing is not available. */
    var purchases: List<Purchase>? = null
        private set

    init {
        billingHelper.queryPurchases { purchases = it }
    }
}
