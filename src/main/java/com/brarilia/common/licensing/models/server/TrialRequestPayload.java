/*
 * Body of a trial request, naming the device and the app.
 */
package com.brarilia.common.licensing.models.server;

import android.content.Context;

import com.brarilia.common.GSONModel;
import com.brarilia.common.id.HardwareIdentifiers;
import com.google.gson.annotations.SerializedName;

/**
 * Body of a trial licence request.
 */
public class TrialRequestPayload implements GSONModel {
    /**
     * Every payload of this class serialises with type "trial".
     */
    @SerializedName("type")
    private final String type = "trial";
    @SerializedName("deviceId")
    private final String deviceId;
    @SerializedName("appId")
    private final String appId;

    public TrialRequestPayload(Context context, String appId) {
        // The device is identified by the BRARILIA hardware id, the same one a purchase payload
        // sends.
        this.deviceId = HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA);
        this.appId = appId;
    }
}
