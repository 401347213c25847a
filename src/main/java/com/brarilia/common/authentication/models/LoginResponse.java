package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * The backend's answer to a login: its outcome, the server operation, this device's id, the user
 * (none for an anonymous login) and the subscription.
 */
public class LoginResponse implements GSONModel {
    @SerializedName("success")
    private boolean success;
    @SerializedName("statusCode")
    private int statusCode;
    @SerializedName("status")
    private String status;
    @SerializedName("operation")
    private String operation;
    @SerializedName("deviceId")
    private String deviceId;
    @SerializedName("user")
    private User user;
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

    public String getOperation() {
        return operation;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public User getUser() {
        return user;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
