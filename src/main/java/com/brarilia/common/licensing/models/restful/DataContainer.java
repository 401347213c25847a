package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * A JSON:API document whose "data" is kept as read.
 */
public class DataContainer implements GSONModel {
    @SerializedName("data")
    private JsonElement data;

    public JsonElement getData() {
        return data;
    }
}
