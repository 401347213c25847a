/*
 * Turns the Volley result of a purchase-processing request into calls on a
 * ProcessPurchaseCallback. A network error becomes an error call with the HTTP code and message. A
 * response counts as an error unless it reports success and carries a subscription. An enabled
 * subscription also saves the acronym as the app id before success is reported.
 */
package com.brarilia.common.licensing;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarilia.common.GeneralPrefs;
import com.brarilia.common.backend.WebUtility;
import com.brarilia.common.licensing.models.server.ProcessPurchaseResponse;

class ProcessPurchaseInternalCallback implements Response.Listener<ProcessPurchaseResponse>, Response.ErrorListener {

    ProcessPurchaseCallback mCallback;
    Context mContext;
    String mAcronym;

    public ProcessPurchaseInternalCallback(Context context, String acronym, ProcessPurchaseCallback callBack) {
        // Rejecting null here means the handlers below can call the callback without checking it.
        if (callBack == null)
            throw new IllegalArgumentException("passed callback shouldn't be null");

        mContext = context;
        mAcronym = acronym;
        mCallback = callBack;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        mCallback.onProcessPurchaseError(WebUtility.getHTTPErrorCode(volleyError),
                WebUtility.getMessage(volleyError));
    }

    @Override
    public void onResponse(ProcessPurchaseResponse response) {
        // Example: a response with status code 404 and status "not found" is reported as error 404
        // with the message "[404] not found".
        if (!response.isSuccess() || response.getSubscription() == null) {
            mCallback.onProcessPurchaseError(response.getStatusCode(),
                    String.format("[%d] %s", response.getStatusCode(), response.getStatus()));
            return;
        }

        boolean isProEnabled = response.getSubscription().getEnabled();
        // A disabled subscription is still reported as success, with false, but does not change
        // the saved app id.
        if (isProEnabled)
            GeneralPrefs.setAppId(mContext, mAcronym);

        mCallback.onProcessPurchaseSuccessful(isProEnabled);
    }
}
