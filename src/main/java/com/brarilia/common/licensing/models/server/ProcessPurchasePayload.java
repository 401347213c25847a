/*
 * The body sent to the backend to process a store purchase. It combines the purchase's store
 * fields, the product kind and its runtime, the device's id, and the price and currency from the
 * product details. The price and currency stay null when no details are given.
 */
package com.brarilia.common.licensing.models.server;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.id.HardwareIdentifiers;
import com.brarilia.common.licensing.models.billing.Purchase;
import com.brarilia.common.licensing.models.billing.SkuDetails;
import com.brarilia.common.licensing.utils.ProductType;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a purchase sent to the backend for processing.
 */
public class ProcessPurchasePayload implements GSONModel {
    /**
     * Every payload of this class serialises with type "purchase".
     */
    @SerializedName("type")
    private final String type = "purchase";
    @SerializedName("deviceId")
    private final String deviceId;
    @SerializedName("appId")
    private final String appId;
    @SerializedName("productType")
    private final String productType;
    @SerializedName("runtime")
    private final int runtime;
    @SerializedName("autoRenewable")
    private final boolean autoRenewable;
    @SerializedName("orderId")
    private final String orderId;
    @SerializedName("packageName")
    private final String packageName;
    @SerializedName("sku")
    private final String sku;
    @SerializedName("token")
    private final String token;
    @SerializedName("developerPayload")
    private final String developerPayload;
    @SerializedName("price")
    private final String price;
    @SerializedName("currency")
    private final String currency;

    /**
     * purchase and productType must not be null; skuDetails may be.
     */
    public ProcessPurchasePayload(Context context, Purchase purchase, SkuDetails skuDetails, String appId,
                                  ProductType productType, boolean autoRenewable) {
        // The device is identified by the BRARILIA hardware id.
        this.deviceId = HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA);
        this.appId = appId;
        this.productType = productType.getType();
        // ProductType starts with a one-month SubscriptionType, so a plain product also sends
        // runtime 1 unless another type was set.
        this.runtime = productType.getSubscriptionType().getRuntime();
        this.autoRenewable = autoRenewable;
        this.orderId = purchase.getOrderId();
        this.packageName = purchase.getPackageName();
        this.sku = purchase.getSku();
        this.token = purchase.getToken();
        this.developerPayload = purchase.getDeveloperPayload();
        // The price is decimal text in currency units, such as "4.99" for 4990000 micros.
        this.price = skuDetails == null ? null : skuDetails.getPriceValue();
        this.currency = skuDetails == null ? null : skuDetails.getCurrencyCode();
    }
}
