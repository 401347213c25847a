// Stand-in for the Facebook SDK: see com.facebook.login.LoginManager.
package com.facebook;

/** The Facebook login did not grant access. */
public class FacebookAuthorizationException extends FacebookException {

    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
