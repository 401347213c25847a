package com.brarilia.common.unifiedapi;

/**
 * Hears how one of OauthManager's flows ended.
 */
public interface OauthListener {

    void onAuthSuccess(Models.User user);

    void onAuthError(String errorCode, String message);
}
