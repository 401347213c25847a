package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Play services' GoogleSignIn (no Google server is reachable here). The
 * account signed in is the one typed on the stand-in account page (SignInHubActivity); it is
 * kept in this app's preferences like the real library keeps it.
 */
public final class GoogleSignIn {

    /** The status code of a sign-in the user left (GoogleSignInStatusCodes.SIGN_IN_CANCELLED). */
    public static final int SIGN_IN_CANCELLED = 12501;

    private static final String PREFS = "com.google.android.gms.signin";
    private static final String KEY_EMAIL = "defaultGoogleSignInAccount";

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_EMAIL);
        if (email == null) {
            return Task.forException(new ApiException(SIGN_IN_CANCELLED, "SIGN_IN_CANCELLED"));
        }
        return Task.forResult(new GoogleSignInAccount(email));
    }

    static void saveSignedInAccount(Context context, String email) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_EMAIL, email).apply();
    }

    /** Called by the account page once the user picked an account. */
    public static void onAccountChosen(Context context, String email) {
        saveSignedInAccount(context, email);
    }

    private GoogleSignIn() {
    }
}
