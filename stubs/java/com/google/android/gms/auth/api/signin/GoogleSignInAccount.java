package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

import com.google.android.gms.auth.GoogleAuthUtil;

/** Stand-in for Google Play services' GoogleSignInAccount: the signed-in Google account. */
public class GoogleSignInAccount {

    private final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Account getAccount() {
        return new Account(email, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
    }
}
