package com.brarilia.common.licensing.models;

import com.google.gson.annotations.SerializedName;

/**
 * The accounts a purchase was made for, sent along with it as its developer payload.
 */
public class PurchaseExtraInfo {
    @SerializedName("brariliaAccount")
    private final String brariliaAccount;
    @SerializedName("googleAccount")
    private final String googleAccount;

    public PurchaseExtraInfo(String brariliaAccount, String googleAccount) {
        this.brariliaAccount = brariliaAccount;
        this.googleAccount = googleAccount;
    }

    public String getBrariliaAccount() {
        return brariliaAccount;
    }

    public String getGoogleAccount() {
        return googleAccount;
    }
}
