package com.brarilia.common.authentication;

import com.brarilia.common.authentication.models.Subscription;
import com.brarilia.common.authentication.models.User;

/**
 * Hears how a login handled by AuthenticationCallback ended.
 */
public interface AuthenticationListener {

    void onAuthSuccess(User user, Subscription subscription);

    void onAuthError(int code, String message);
}
