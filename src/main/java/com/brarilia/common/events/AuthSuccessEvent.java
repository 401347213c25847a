package com.brarilia.common.events;

import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;

/**
 * Posted when a login succeeded: the user (null for an anonymous login) and the subscription.
 */
public class AuthSuccessEvent {
    private final User user;
    private final Subscription subscription;

    public AuthSuccessEvent(User user, Subscription subscription) {
        this.user = user;
        this.subscription = subscription;
    }

    public User getUser() {
        return user;
    }

    public Subscription getSubscription() {
        return subscription;
    }
}
