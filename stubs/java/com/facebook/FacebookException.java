// Stand-in for the Facebook SDK (sign-in and sharing are not reachable here): see LoginManager.
package com.facebook;

/** A failure reported by the Facebook stand-in. */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
