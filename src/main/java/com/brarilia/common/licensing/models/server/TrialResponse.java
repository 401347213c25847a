package com.brarilia.common.licensing.models.server;

/**
 * The backend's answer to a trial request.
 */
public class TrialResponse extends ProcessPurchaseResponse {
}
