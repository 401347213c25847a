// Stand-in for the Google Play in-app billing helper (billing v3, IabHelper): no store here. Setup succeeds and
// the inventory holds nothing bought; only a test's own call to addStandInPurchase puts a purchase in it.
package com.brarilia.common.licensing.utils;

import android.content.Context;

import com.brarilia.common.licensing.models.billing.IabException;
import com.brarilia.common.licensing.models.billing.IabResult;
import com.brarilia.common.licensing.models.billing.Inventory;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final List<Purchase> standInPurchases = new ArrayList<>();
    private static final List<SkuDetails> standInSkuDetails = new ArrayList<>();

    private boolean setupDone;
    private boolean disposed;
    private boolean asyncInProgress;

    public IabHelper(Context context) {
    }

    /** Test use only: the stand-in store reports this purchase from now on. */
    public static synchronized void addStandInPurchase(Purchase purchase, SkuDetails details) {
        standInPurchases.add(purchase);
        if (details != null) standInSkuDetails.add(details);
    }

    /** Test use only: nothing bought again. */
    public static synchronized void clearStandInPurchases() {
        standInPurchases.clear();
        standInSkuDetails.clear();
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        if (disposed) throw new IllegalStateException("IabHelper was disposed of");
        setupDone = true;
        // The listener is called at once on the caller's thread; the Google Play billing helper
        // reports setup only after it has bound to the billing service.
        if (listener != null) listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus) throws IabException {
        return queryInventory(querySkuDetails, moreItemSkus, null);
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus) throws IabException {
        if (!setupDone || disposed) throw new IabException(IABHELPER_UNKNOWN_ERROR, "billing not set up");
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (Purchase purchase : standInPurchases) inventory.addPurchase(purchase);
            if (querySkuDetails) for (SkuDetails details : standInSkuDetails) inventory.addSkuDetails(details);
        }
        return inventory;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus,
                                    final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        synchronized (this) {
            if (asyncInProgress) throw new IabAsyncInProgressException("another async operation is in progress");
            asyncInProgress = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(querySkuDetails, moreItemSkus, moreSubsSkus);
                } catch (IabException e) {
                    result = e.getResult();
                }
                synchronized (IabHelper.this) {
                    asyncInProgress = false;
                }
                // The listener runs on this worker thread; the Google Play billing helper posts it
                // through a Handler back to the thread that made the call.
                if (!disposed && listener != null) listener.onQueryInventoryFinished(result, inventory);
            }
        }, "IabHelper-stand-in").start();
    }

    /** No store here sells anything: every purchase answers "billing unavailable", with no purchase. */
    public void launchSubscriptionPurchaseFlow(android.app.Activity activity, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        if (listener != null) listener.onIabPurchaseFinished(
                new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: no store sells " + sku + " here."), null);
    }

    /**
     * Disposes at once even while a query runs; the Google Play billing helper waits for the
     * running async operation to finish first.
     */
    public void disposeWhenFinished() {
        disposed = true;
        setupDone = false;
    }

    public void dispose() {
        disposeWhenFinished();
    }

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }
}
