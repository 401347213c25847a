package com.brarilia.vpn.util

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.brarilia.common.licensing.models.billing.Purchase
import com.brarilia.common.licensing.utils.IabHelper

/**
 * The in-app billing of one screen: set up with the store while the screen lives, let go when it
 * is destroyed.
 */
class ActivityBillingHelper(private val activity: Activity) {

    private val iabHelper = IabHelper(activity.applicationContext)

    init {
        (activity as? LifecycleOwner)?.lifecycle?.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) iabHelper.dispose()
        })
    }

    /**
     * Sets up billing and reads what the store holds as bought by this user; [onResult] runs on the
     * main thread with the purchases, or null when billing is not available.
     */
    fun queryPurchases(onResult: (List<Purchase>?) -> Unit) {
        iabHelper.startSetup { setup ->
            if (setup.isFailure) {
                onResult(null)
                return@startSetup
            }
            iabHelper.queryInventoryAsync(false, null, null) { result, inventory ->
                activity.runOnUiThread { onResult(if (result.isSuccess) inventory.allPurchases else null) }
            }
        }
    }
}
