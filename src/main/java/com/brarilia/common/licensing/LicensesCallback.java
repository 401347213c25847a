/*
 * Receives the licences found by a licence query, or an error code and message.
 */
package com.brarilia.common.licensing;

import com.brarilia.common.licensing.models.restful.License;

import java.util.List;

public interface LicensesCallback {
    void onLicenseQuerySuccess(List<License> licenses);

    void onLicenseQueryError(int statusCode, String message);
}
