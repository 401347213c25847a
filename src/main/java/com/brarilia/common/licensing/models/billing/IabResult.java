/*
 * Result of a billing operation: a response code and a message, where only code 0 counts as
 * success.
 */
package com.brarilia.common.licensing.models.billing;

/**
 * Outcome of a billing operation: a response code (0 = OK) and a message.
 */
public class IabResult {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    /**
     * Any code other than 0, negative ones included, is a failure.
     */
    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // For example, code 7 with message "owned" prints "IabResult: owned (7)".
        return "IabResult: " + mMessage + " (" + mResponse + ")";
    }
}
