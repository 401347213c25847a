/*
 * The backend's answer to a processed purchase, with a success flag, a status code and text, and
 * the resulting subscription.
 */
package com.brarilia.common.licensing.models.server;

import com.brarilia.common.GSONModel;
import com.brarilia.common.authentication.models.Subscription;
import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to a processed purchase or trial request.
 */
public class ProcessPurchaseResponse implements GSONModel {
    /**
     * When a field is absent from the body, success reads as false and statusCode as 0.
     */
    @SerializedName("success")
    private boolean success;
    @SerializedName("statusCode")
    private int statusCode;
    @SerializedName("status")
    private String status;
    @SerializedName("subscription")
    private Subscription subscription;

    public boolean isSuccess() {
        return success;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatus() {
        return status;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
