/*
 * Turns the Volley result of a licence-creation request into a CreateTransactionCallback call. A
 * missing body or missing "data" counts as failure with code -1. A network or HTTP error passes on
 * the code and message that WebUtility extracts.
 */
package com.brarilia.common.licensing;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.licensing.models.restful.DataContainer;

/**
 * Adapts Volley's listener pair to CreateTransactionCallback.
 */
class CreateLicenseInternalCallback implements Response.Listener<DataContainer>, Response.ErrorListener {

    private final CreateTransactionCallback mCallback;

    /**
     * The callback is checked here, so both listener methods can call it without a null check; the
     * context argument is not kept.
     */
    CreateLicenseInternalCallback(Context context, CreateTransactionCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }
        mCallback = callback;
    }

    @Override
    public void onResponse(DataContainer response) {
        // An empty answer or one without "data" is reported as an error with the code -1, not as
        // success.
        if (response == null || response.getData() == null) {
            mCallback.onCreateTransactionError(-1, "response is null");
            return;
        }
        mCallback.onCreateTransactionSuccess();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mCallback.onCreateTransactionError(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error));
    }
}
