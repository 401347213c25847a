package com.google.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleAuthUtil: hands out an OAuth token for the account
 * signed in through the GoogleSignIn stand-in, "google-token:EMAIL:RANDOM", so the backend
 * stand-in can tell whose token it is. Any other account gets a GoogleAuthException.
 */
public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, Account account, String scope)
            throws IOException, GoogleAuthException {
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (account == null || signedIn == null || !account.name.equalsIgnoreCase(signedIn.getEmail())) {
            throw new GoogleAuthException("account is not signed in on this device");
        }
        return "google-token:" + account.name + ":" + UUID.randomUUID();
    }

    private GoogleAuthUtil() {
    }
}
