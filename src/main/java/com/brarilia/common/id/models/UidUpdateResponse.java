package com.brarilia.common.id.models;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the device-id upload: the server's id of this device.
 */
public class UidUpdateResponse {
    @SerializedName("deviceId")
    private String deviceId;

    public String getDeviceId() {
        return deviceId == null ? "" : deviceId;
    }
}
