/*
 * Turns the Volley result of a trial request into a TrialRequestCallback call. A success must also
 * carry success=true in the body. Otherwise the body's status code and status text become the
 * error. A network or HTTP error passes on what WebUtility extracts.
 */
package com.brarilia.common.licensing;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.licensing.models.server.TrialResponse;

/**
 * Adapts Volley's listener pair to TrialRequestCallback.
 */
class TrialRequestInternalCallback implements Response.Listener<TrialResponse>, Response.ErrorListener {

    private final String mAppId;
    private final TrialRequestCallback mCallback;

    /**
     * The app id is kept only to hand back on success; the callback must not be null.
     */
    TrialRequestInternalCallback(Context context, String appId, TrialRequestCallback callback) {
        if (callback == null) {
            throw new IllegalArgumentException("passed callback shouldn't be null");
        }
        mAppId = appId;
        mCallback = callback;
    }

    @Override
    public void onResponse(TrialResponse response) {
        // For example, a body with success=false, statusCode 409 and status "exists" gives
        // onTrialRequestError(409, "exists"), and a null body gives (-1, "response is null").
        if (response == null || !response.isSuccess()) {
            int code = response == null ? -1 : response.getStatusCode();
            mCallback.onTrialRequestError(code, response == null ? "response is null" : response.getStatus());
            return;
        }
        // The response carries no app id of its own, so the requested id is returned.
        mCallback.onTrialRequestSuccessful(mAppId);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        mCallback.onTrialRequestError(WebUtility.getHTTPErrorCode(error), WebUtility.getMessage(error));
    }
}
