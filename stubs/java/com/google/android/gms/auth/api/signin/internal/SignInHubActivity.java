package com.google.android.gms.auth.api.signin.internal;

import com.brarilia.stubs.AccountEmailPage;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

/**
 * Stand-in for Google Play services' sign-in page: asks for the e-mail of the Google account,
 * signs it in and answers RESULT_OK with it; Cancel answers RESULT_CANCELED.
 */
public class SignInHubActivity extends AccountEmailPage {

    public static final String EXTRA_CLIENT_ID = "com.google.android.gms.stand_in.CLIENT_ID";
    public static final String EXTRA_EMAIL = "com.google.android.gms.stand_in.EMAIL";

    public SignInHubActivity() {
        super("Choose a Google account", "Next", "Google", EXTRA_EMAIL);
    }

    @Override
    protected void onAccountChosen(String address) {
        GoogleSignIn.onAccountChosen(this, address);
    }
}
