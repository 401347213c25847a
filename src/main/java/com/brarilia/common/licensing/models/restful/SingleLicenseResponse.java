package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

/**
 * One licence as the backend sends it ("data": {...}).
 */
public class SingleLicenseResponse implements GSONModel {
    @SerializedName("data")
    private License license;

    public License getLicense() {
        return license;
    }
}
