// Stand-in for the Facebook SDK (com.facebook:facebook-login): no Facebook server is reachable
// here. A login opens the stand-in login page (com.facebook.FacebookActivity) for a result; the
// e-mail typed there becomes the account: a token "facebook-token:EMAIL:RANDOM" with the asked
// permissions, the current profile, and the callback's onSuccess. Cancel gives onCancel, a page
// result without an e-mail gives onError.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.UUID;

public class LoginManager {

    /** Request code of the login page, as the real SDK uses it. */
    public static final int LOGIN_REQUEST_CODE = 0xface;

    private static final LoginManager INSTANCE = new LoginManager();

    private Collection<String> askedPermissions = new ArrayList<>();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
                return true;
            }
            String email = data == null ? null : data.getStringExtra(FacebookActivity.EXTRA_EMAIL);
            if (email == null) {
                callback.onError(new FacebookAuthorizationException("no account was chosen"));
                return true;
            }
            String userId = Integer.toHexString(email.toLowerCase().hashCode());
            AccessToken token = new AccessToken("facebook-token:" + email + ":" + UUID.randomUUID(),
                    userId, email, new HashSet<>(askedPermissions));
            AccessToken.setCurrentAccessToken(token);
            Profile.setCurrentProfile(new Profile(userId, email.substring(0, email.indexOf('@'))));
            callback.onSuccess(new LoginResult(token));
            return true;
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        askedPermissions = new ArrayList<>(permissions);
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class), LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        askedPermissions = new ArrayList<>(permissions);
        fragment.startActivityForResult(new Intent(fragment.requireContext(), FacebookActivity.class), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }
}
