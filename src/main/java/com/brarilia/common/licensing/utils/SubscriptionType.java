package com.brarilia.common.licensing.utils;

/**
 * Length of a subscription in months, and its name for the backend.
 */
public class SubscriptionType {
    private final int runtime;

    public SubscriptionType(int runtime) {
        this.runtime = runtime;
    }

    public int getRuntime() {
        return runtime;
    }

    /**
     * "monthly", "yearly", or "&lt;n&gt;months".
     */
    public String getType() {
        if (runtime == 1) {
            return "monthly";
        }
        if (runtime == 12) {
            return "yearly";
        }
        return runtime + "months";
    }
}
