// Stand-in for the Facebook SDK: see com.facebook.login.LoginManager.
package com.facebook;

/** Result of a Facebook login or share. */
public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
