/*
 * Receives the outcome of a licence-creation request: success, or an error code and message.
 */
package com.brarilia.common.licensing;

public interface CreateTransactionCallback {
    void onCreateTransactionSuccess();

    void onCreateTransactionError(int statusCode, String message);
}
