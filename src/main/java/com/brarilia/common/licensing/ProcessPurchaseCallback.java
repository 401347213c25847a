/*
 * Receives the outcome of a processed purchase, or an error code and message.
 */
package com.brarilia.common.licensing;

public interface ProcessPurchaseCallback {
    void onProcessPurchaseSuccessful(boolean isProEnabled);

    void onProcessPurchaseError(int statusCode, String message);
}
