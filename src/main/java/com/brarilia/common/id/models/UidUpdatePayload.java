/*
 * Gson body that sends the id under the JSON key brariliaId, for example {"brariliaId":"x"}.
 */
package com.brarilia.common.id.models;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the device-id upload.
 */
public class UidUpdatePayload {
    @SerializedName("brariliaId")
    private final String brariliaId;

    public UidUpdatePayload(String brariliaId) {
        this.brariliaId = brariliaId;
    }
}
