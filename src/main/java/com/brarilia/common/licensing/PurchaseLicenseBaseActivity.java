/*
 * Screen base that sets up in-app billing when created, loads the inventory of the subclass's SKUs
 * and hands it to onInventoryAvailable. Any failure goes to complain. A subscription purchase runs
 * through launchPurchaseSubscription and ends in onPurchaseCompleted or complain. The helper is
 * made in onCreate and released and set to null in onDestroy; that null marks a destroyed screen.
 */
package com.brarilia.common.licensing;

import android.os.Bundle;

import com.brarilia.common.activities.BaseFragmentActivity;
import com.brarilia.common.licensing.models.billing.IabResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.utils.IabHelper;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base of a screen that sells subscriptions through in-app billing: sets up the billing helper,
 * loads the inventory of the subclass's SKUs and starts a subscription purchase.
 */
public abstract class PurchaseLicenseBaseActivity extends BaseFragmentActivity {
    /**
     * Request code passed with every subscription purchase flow started here.
     */
    public static final int PURCHASE_REQUEST_CODE = 10001;

    protected IabHelper iabHelper;

    public abstract Collection<String> getManagedSKUs();

    public abstract void complain(IabResult result);

    public abstract void setWaitScreen(boolean state);

    public abstract void onInventoryAvailable(Inventory inventory);

    public abstract void onConsumeCompleted(Purchase purchase);

    public abstract void onPurchaseCompleted(Purchase purchase);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen that is already finishing starts no billing; iabHelper stays null, and
        // onDestroy's null check covers that.
        if (isFinishing()) {
            return;
        }
        iabHelper = new IabHelper(this);
        iabHelper.startSetup(result -> {
            // iabHelper is null here when onDestroy ran before setup answered, so no query is
            // started on a released helper.
            if (result.isFailure() || iabHelper == null) {
                complain(result);
                return;
            }
            try {
                // The SKU collection is copied into a new list; the query takes a list, and the
                // copy keeps it apart from the subclass's collection.
                iabHelper.queryInventoryAsync(true, null, new ArrayList<>(getManagedSKUs()),
                        (inventoryResult, inventory) -> runOnUiThread(() -> {
                            if (inventoryResult.isFailure()) {
                                complain(inventoryResult);
                            } else {
                                onInventoryAvailable(inventory);
                            }
                        }));
            } catch (IabHelper.IabAsyncInProgressException e) {
                // Another asynchronous billing operation is still running; this is reported
                // through complain as an unknown error with the exception's message.
                complain(new IabResult(IabHelper.IABHELPER_UNKNOWN_ERROR, e.getMessage()));
            }
        });
    }

    /** Starts the store's purchase of the subscription; its answer ends in onPurchaseCompleted or complain. */
    public void launchPurchaseSubscription(String sku) {
        // Call only between a finished onCreate and onDestroy, since iabHelper is null outside
        // that span; the listener always turns the wait screen off again, whether the purchase
        // fails or succeeds.
        setWaitScreen(true);
        iabHelper.launchSubscriptionPurchaseFlow(this, sku, PURCHASE_REQUEST_CODE, (result, purchase) -> {
            setWaitScreen(false);
            if (result.isFailure()) {
                complain(result);
            } else {
                onPurchaseCompleted(purchase);
            }
        }, "");
    }

    @Override
    protected void onDestroy() {
        if (iabHelper != null) {
            iabHelper.disposeWhenFinished();
            // Clearing the field lets a late setup callback see that the screen is gone.
            iabHelper = null;
        }
        super.onDestroy();
    }
}
