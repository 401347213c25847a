/*
 * Checked exception that carries the IabResult of a failed billing operation.
 */
package com.brarilia.common.licensing.models.billing;

/**
 * A billing operation failed; carries its result.
 */
public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(IabResult result) {
        // The result's message becomes the exception message.
        super(result.getMessage());
        mResult = result;
    }

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }

    public IabResult getResult() {
        return mResult;
    }
}
