/*
 * Products and purchases that the billing service reports, each kept in a map keyed by SKU.
 */
package com.brarilia.common.licensing.models.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The products and purchases the billing service knows for this user.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // A new list is returned, so changing it leaves the inventory untouched.
        return new ArrayList<>(mPurchaseMap.values());
    }

    public void addSkuDetails(SkuDetails details) {
        // A second entry for the same SKU replaces the first.
        mSkuMap.put(details.getSku(), details);
    }

    public void addPurchase(Purchase purchase) {
        // A purchase is keyed by its SKU, so at most one purchase per SKU is kept, and the latest
        // one added wins.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
