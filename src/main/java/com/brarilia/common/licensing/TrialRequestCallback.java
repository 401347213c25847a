/*
 * Receives the outcome of a trial request: the app id, or an error code and message.
 */
package com.brarilia.common.licensing;

public interface TrialRequestCallback {
    void onTrialRequestSuccessful(String appId);

    void onTrialRequestError(int statusCode, String message);
}
