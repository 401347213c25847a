/*
 * A licence list read from the backend's "data" array; callers never receive null.
 */
package com.brarilia.common.licensing.models.restful;

import com.brarilia.common.GSONModel;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of licences as the backend sends it ("data": [...]).
 */
public class LicenseArray implements GSONModel {
    @SerializedName("data")
    private List<License> licenses;

    public List<License> getLicenses() {
        // A body without "data" leaves the field null; an empty list is stored here, so later
        // additions to the returned list are kept.
        if (licenses == null) {
            licenses = new ArrayList<>();
        }
        return licenses;
    }

    public void setLicenses(List<License> licenses) {
        this.licenses = licenses;
    }
}
