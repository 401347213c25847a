package com.brarilia.common.licensing.utils;

/**
 * Kind of product bought ("subscriptions" or "products") and, for a subscription, its length.
 */
public class ProductType {
    private final String type;
    private SubscriptionType subscriptionType = new SubscriptionType(1);

    public ProductType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public SubscriptionType getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(SubscriptionType subscriptionType) {
        this.subscriptionType = subscriptionType;
    }
}
