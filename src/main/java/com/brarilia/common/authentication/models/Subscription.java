/*
 * Carries a subscription's state as Gson reads it from JSON, each field filled from the key named
 * in its SerializedName annotation. The two boolean accessors turn a field left null, because it
 * was absent from the JSON, into false, so callers get a plain boolean.
 */
package com.brarilia.common.authentication.models;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

public class Subscription implements GSONModel {

    @SerializedName("enabled")
    private Boolean enabled;

    /**
     * Kept as the raw string from the JSON; no date parsing happens here.
     */
    @SerializedName("expireDate")
    private String expireDate;

    @SerializedName("type")
    private String type;

    @SerializedName("status")
    private Integer status;

    @SerializedName("hadBundledAndroid")
    private Boolean hadBundledAndroid;

    public boolean getEnabled() {
        if (enabled == null) {
            return false;
        } else {
            return enabled;
        }
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getType() {
        return type;
    }

    public boolean hadBundledAndroid() {
        if (hadBundledAndroid == null) {
            return false;
        } else {
            return hadBundledAndroid;
        }
    }

    public int getStatus(){
        return status;
    }
}
