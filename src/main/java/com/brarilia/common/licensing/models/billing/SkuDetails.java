/*
 * A product offered by the billing service, read from its JSON description. Missing keys read as
 * "" or 0. The two price getters turn micro-units into plain decimal text.
 */
package com.brarilia.common.licensing.models.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product offered by the billing service: id, type, price and introductory price.
 */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final long mPriceAmountMicros;
    private final String mCurrencyCode;
    private final long mIntroductoryPriceAmountMicros;
    private final String mTitle;
    private final String mDescription;
    private final String mJson;

    /**
     * Throws JSONException only for text that is not a JSON object.
     */
    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(jsonSkuDetails);
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        // Amounts are in millionths of the currency unit; a missing key reads as 0.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mCurrencyCode = o.optString("price_currency_code");
        mIntroductoryPriceAmountMicros = o.optLong("introductoryPriceAmountMicros");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getType() {
        return mType;
    }

    public String getPrice() {
        return mPrice;
    }

    /**
     * The price in units of the currency, as text (e.g. "4.99").
     */
    public String getPriceValue() {
        // Scale 6 turns micros into units, and trailing zeros are dropped: 4990000 becomes
        // 4.990000 and then "4.99". toPlainString avoids exponent form, so 10000000 gives "10" and
        // not "1E+1".
        return java.math.BigDecimal.valueOf(mPriceAmountMicros, 6).stripTrailingZeros().toPlainString();
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    public String getIntroductoryPriceValue() {
        // Same conversion as getPriceValue; a product without an introductory price gives 0
        // micros.
        return java.math.BigDecimal.valueOf(mIntroductoryPriceAmountMicros, 6).stripTrailingZeros().toPlainString();
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
