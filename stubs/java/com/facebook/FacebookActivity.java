// Stand-in for the Facebook SDK: the Facebook login page. It asks for the e-mail address of the
// Facebook account and answers the login request with it (all asked permissions granted);
// Cancel answers RESULT_CANCELED.
package com.facebook;

import com.brarilia.stubs.AccountEmailPage;

public class FacebookActivity extends AccountEmailPage {

    public static final String EXTRA_EMAIL = "com.facebook.stand_in.EMAIL";

    public FacebookActivity() {
        super("Log in with Facebook", "Log in", "Facebook", EXTRA_EMAIL);
    }
}
