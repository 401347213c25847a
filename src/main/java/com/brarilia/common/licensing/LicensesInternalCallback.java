package com.brarilia.common.licensing;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.models.restful.LicenseArray;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internal callback. This class parses the licenses and filters out duplicated
 * (or multi-subscription products) internally.
 */
class LicensesInternalCallback implements Response.Listener<LicenseArray>, Response.ErrorListener {
    private static final String TAG = LicensesInternalCallback.class.getSimpleName();

    private LicensesCallback mCallback;

    public LicensesInternalCallback(LicensesCallback callback) {
        // A null callback is rejected here, so the response handlers never call into null.
        if (callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }
        mCallback = callback;
    }

    @Override
    public void onResponse(LicenseArray licenses) {
        if (licenses != null) {
            List<License> licenseList = licenses.getLicenses();
            mCallback.onLicenseQuerySuccess(processLicenses(licenseList));

        } else {
            // A null response is reported with code -1.
            mCallback.onLicenseQueryError(-1, "response is null");
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        int code = WebUtility.getHTTPErrorCode(error);
        String message = WebUtility.getMessage(error);
        mCallback.onLicenseQueryError(code, message);
    }

    /**
     * Keeps at most one license per product acronym: the greatest by License.compareTo among those
     * still valid. An empty input gives an empty list. The result order follows the HashMap and is
     * unspecified. Candidates are modified by clearKey and adjustExpirationDate even if they are
     * later rejected.
     */
    public static List<License> processLicenses(List<License> licenses) {
        Log.d(TAG, "processLicenses");
        Map<String, License> productLicenses = new HashMap<>();
        for (License license : licenses) {
            String productCode = license.getProductAcronym();
            Log.i(TAG, "product acronym: " + productCode);
            /*
             * If Map contains License for Product of CODE 'X', and new License is a better
             * candidate for product 'X' than the License currently in map, replace it:
             */
            if (!productLicenses.containsKey(productCode)
                    || license.compareTo(productLicenses.get(productCode)) > 0) {
                // clean key
                license.clearKey();
                // adjust the expiration date before checking validity
                license.adjustExpirationDate();
                // An expired candidate is dropped, and any earlier license already kept for that
                // product stays.
                if (isLicenseValid(license)) {
                    productLicenses.put(productCode, license);
                }
            }
        }
        Log.d(TAG, "processLicenses, licenses size: " + productLicenses.size());
        return new ArrayList<>(productLicenses.values());
    }

    private static boolean isLicenseValid(License license) {
        Date now = new Date();
        // A null expiration date means the license never expires.
        Date expirationDate = null;
        if (license.getExpirationDate() != null) {
            expirationDate = new Date(license.getExpirationDate().getTime());
        }

        // expiration date should be null or not before current date
        return expirationDate == null || expirationDate.compareTo(now) >= 0;

    }
}
