/*
 * Runs a Facebook login as soon as the activity is created. Depending on the share-action extra,
 * it then either fetches the user's id, name, email and birthday from the Graph API or shares a
 * link with an optional quote. Login and share results both come back through one CallbackManager.
 * onActivityResult must feed that manager so the SDK screens can reach the registered callbacks.
 * The flag mIsPostToWallRequest is set from the intent extras before loginWithFacebook runs, and
 * it picks the branch both after a fresh login and when a token already exists. Results are
 * reported to the subclass through the abstract methods.
 */
package com.brarilia.common.authentication.facebookconnect;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.activities.BaseFragmentActivity;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Template activity that logs in with Facebook on creation and then either reads the user's
 * profile details or shares a link to the user's wall, reporting the outcome to the subclass.
 */
public abstract class FBCFacebookTemplateActivity extends BaseFragmentActivity {

    private static String TAG = "FBCFacebookTemplateActivity";

    /**
     * Private
     */
    private static final String PROFILE_READ = "public_profile";
    /**
     * Also used as the JSON key that getUserDetails reads from the Graph response.
     */
    private static final String EMAIL_READ = "email";
    private static final String BIRTHDAY_READ = "user_birthday";
    /**
     * Graph request parameter naming which user fields the response should contain.
     */
    private static final String FB_GRAPH_FIELDS = "fields";

    /**
     * Shared by the login callback and the share dialog callback; it only sees results that
     * onActivityResult forwards to it.
     */
    private CallbackManager mCallbackManager;
    private ProfileTracker mProfileTracker;
    private AccessTokenTracker mAccessTokenTracker;

    private ShareDialog mShareDialog;

    /**
     * Set by shareLinkContentToFbWall; decides both whether postToFbWall uses the dialog or
     * ShareApi and how mShareCallback reports success.
     */
    private boolean mCanPresentShareDialog;
    /**
     * Stays false unless the intent carries true under SHARE_TO_FB_ACTION_EXTRA or
     * shareLinkContentToFbWall runs; it chooses sharing over fetching details once a token is
     * available.
     */
    private boolean mIsPostToWallRequest = false;
    private String mUrlToShare;
    private String mQuoteToShare;

    /**
     * Variables representing the keys used to pass some activity data as extras
     */
    protected static final String SHARE_TO_FB_URL_EXTRA = "url_extra";
    protected static final String SHARE_TO_FB_QUOTE_EXTRA = "quote_extra";
    protected static final String SHARE_TO_FB_ACTION_EXTRA = "share_action";
    /**
     * Written in onSaveInstanceState; onCreate never reads this key and only checks whether the
     * saved bundle is null.
     */
    protected static final String EXTRA_STARTED_AUTOMATICALLY = "extra_started_automatically";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any callback is registered, since both the login and the share callbacks
        // attach to it.
        mCallbackManager = CallbackManager.Factory.create();
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                Profile.setCurrentProfile(currentProfile);
            }
        };

        mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken currentToken) {
                // Only non-null tokens are set here, so a change to a null token is ignored by
                // this tracker.
                if (currentToken != null)
                    AccessToken.setCurrentAccessToken(currentToken);
            }
        };

        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "Success Facebook login " + loginResult.getAccessToken().toString());
                // The extras are read later in onCreate, but this callback only fires after
                // loginWithFacebook, so the flag already holds the requested action.
                if (!mIsPostToWallRequest) {
                    getUserDetails(AccessToken.getCurrentAccessToken());
                } else {
                    Log.i(TAG, "Continue with post link");
                    shareLinkContentToFbWall();
                }
            }

            @Override
            public void onCancel() {
                facebookRequestCanceled();
            }

            @Override
            public void onError(FacebookException error) {
                // Every login error, an authorization error or any other such as a network
                // failure, reaches the subclass.
                facebookRequestFailed();
            }
        });
        mShareDialog = new ShareDialog(this);
        // Dialog shares report to mShareCallback, the same callback ShareApi.share uses in
        // postToFbWall.
        mShareDialog.registerCallback(mCallbackManager, mShareCallback);

        mAccessTokenTracker.startTracking();
        mProfileTracker.startTracking();
        // Extras are read before loginWithFacebook, so an existing token routes straight to
        // sharing or to the details request.
        Bundle starterDataBundle = getIntent().getExtras();
        if (starterDataBundle != null) {
            if (starterDataBundle.containsKey(SHARE_TO_FB_QUOTE_EXTRA)) {
                mQuoteToShare = starterDataBundle.getString(SHARE_TO_FB_QUOTE_EXTRA);
            }
            if (starterDataBundle.containsKey(SHARE_TO_FB_URL_EXTRA)) {
                mUrlToShare = starterDataBundle.getString(SHARE_TO_FB_URL_EXTRA);
            }
            if (starterDataBundle.containsKey(SHARE_TO_FB_ACTION_EXTRA)) {
                mIsPostToWallRequest = starterDataBundle.getBoolean(SHARE_TO_FB_ACTION_EXTRA);
            }
        }

        // Only start the login on a fresh start, not when recreated from a saved state
        if (savedInstanceState == null) {
            loginWithFacebook();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState");

        // Mark that this activity was started automatically
        outState.putBoolean(EXTRA_STARTED_AUTOMATICALLY, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding, the login and share callbacks registered in onCreate would
        // never receive their results.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mProfileTracker.stopTracking();
        mAccessTokenTracker.stopTracking();
    }

    /**
     * With a current token it skips the login screen and runs the chosen action at once. Otherwise
     * it asks for profile, email and birthday read permissions, and the answer reaches the login
     * callback through onActivityResult.
     */
    protected void loginWithFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Log.i(TAG, "Facebook accessToken present");
            if (mIsPostToWallRequest) {
                shareLinkContentToFbWall();
            } else {
                getUserDetails(accessToken);
            }
        } else {
            List<String> desiredPermissions = Arrays.asList(PROFILE_READ, EMAIL_READ, BIRTHDAY_READ);
            LoginManager.getInstance().logInWithReadPermissions(FBCFacebookTemplateActivity.this, desiredPermissions);
            return;
        }

    }

    /**
     * Success requires a non-empty email. A response with no email key makes getString throw, and
     * that is logged. In that case, and likewise for a null object or an empty email, the current
     * token is cleared and facebookRequestFailed is called.
     */
    private void getUserDetails(AccessToken accessToken) {
        GraphRequest facebookRequest = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject jsonObject, GraphResponse response) {
                try {
                    String email = null;
                    if (jsonObject != null) {
                        email = jsonObject.getString(EMAIL_READ);
                    }

                    if (!TextUtils.isEmpty(email)) {
                        Log.d(TAG, "sending data to requester");

                        // Passes the current token's string rather than the token handed to
                        // getUserDetails, together with the whole response object.
                        facebookRequestSuccessful(AccessToken.getCurrentAccessToken().getToken(), jsonObject);
                        return;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error parsing GraphResponse: ", e);

                }
                // in case something is not ok, must logout
                AccessToken.setCurrentAccessToken(null);
                facebookRequestFailed();
            }
        });
        Bundle facebookRequestParams = new Bundle();
        facebookRequestParams.putString(FB_GRAPH_FIELDS, "id,first_name,last_name,email,birthday");
        facebookRequest.setParameters(facebookRequestParams);
        // Runs asynchronously; onCompleted is called once the Graph response arrives.
        facebookRequest.executeAsync();
    }

    protected void disconnectFromFacebook() {
        LoginManager.getInstance().logOut();
    }


    /*
    Facebook share to wall section related
     */
    public void shareLinkContentToFbWall() {

        // Checked each time a share starts, so it reflects whether the dialog can be shown at that
        // moment.
        mCanPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
        // Marks the request as a share, so a login that completes afterwards continues with
        // sharing instead of fetching details.
        mIsPostToWallRequest = true;
        postToFbWall();
    }

    private void postToFbWall() {

        final Profile userProfile = Profile.getCurrentProfile();
        ShareLinkContent linkContent = new ShareLinkContent.Builder()
                .setQuote(mQuoteToShare)
                .setContentUrl(Uri.parse(mUrlToShare))
                .build();

        // Falls back to ShareApi only when a current profile exists; with neither, nothing is
        // shared and no subclass method is called.
        if (mCanPresentShareDialog) {
            mShareDialog.show(linkContent);
        } else if (userProfile != null) {
            ShareApi.share(linkContent, mShareCallback);
        }
    }


    private FacebookCallback<Sharer.Result> mShareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            Log.d(TAG, "onCancel()");
            facebookShareCanceled();
        }

        @Override
        public void onError(FacebookException error) {
            Log.d(TAG, "onError() called with: " + "error = [" + error + "]");
            facebookShareFailed();
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d(TAG, "onSuccess()");
            // Dialog shares report true only with a non-null result, for example false when result
            // is null; ShareApi shares always report true.
            if (mCanPresentShareDialog) {
                if (result != null) {
                    facebookShareSuccessful(true);
                } else {
                    facebookShareSuccessful(false);
                }
            } else {
                facebookShareSuccessful(true);
            }
        }
    };


    /*
    Abstract methods section
     */

    /**
     * Abstract methods we need to have in order to communicate with the concrete child
     */
    protected abstract void facebookRequestSuccessful(String accessToken, JSONObject response);

    protected abstract void facebookShareSuccessful(boolean postSharedSuccessfully);

    protected abstract void facebookRequestFailed();

    protected abstract void facebookRequestCanceled();

    protected abstract void facebookShareFailed();

    protected abstract void facebookShareCanceled();

}
