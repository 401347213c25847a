package com.google.android.gms.auth;

/** Stand-in for Google Play services' GoogleAuthException: no token for the account. */
public class GoogleAuthException extends Exception {

    public GoogleAuthException(String message) {
        super(message);
    }
}
