/*
 * Signs the user in with Google and turns the signed-in account into an OAuth access token for the
 * subclass. onCreate builds the sign-in client from the subclass's server client id. Each onStart
 * tries a silent sign-in until the interactive screen has been launched. handleSignInResult takes
 * both the silent result and the interactive one from onActivityResult. A missing email fails, a
 * SIGN_IN_REQUIRED status opens the interactive screen, and an account with an email starts
 * RetrieveTokenTask. That task fetches the token off the main thread and then calls
 * doneSuccessfully or requestFailed, with a progress dialog shown around the silent sign-in and
 * the token fetch.
 */
package com.brarilia.common.authentication.googleconnect;

import android.accounts.Account;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.activities.BaseFragmentActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Template activity that signs in with Google and retrieves the account email and an OAuth token.
 * Subclasses provide the server client id and receive the result through
 * doneSuccessfully(String email, String token) or requestFailed().
 */
public abstract class GoogleConnectTemplateActivity extends BaseFragmentActivity implements GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleConnectTemplateActivity.class.getSimpleName();
    /**
     * Request code that ties the screen started in signIn to its result in onActivityResult.
     */
    private static final int RC_SIGN_IN = 112;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Set once signIn launches the interactive screen and never reset, so every later onStart
     * skips the silent sign-in.
     */
    private boolean mSignInStarted;

    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(com.brarilia.common.R.string.Loading));
        mProgressDialog.setIndeterminate(true);
        initializeGoogleApiClient();
    }

    private void initializeGoogleApiClient() {
        Log.i(TAG, "initializeGoogleApiClient");

        String serverClientId = getServerClientId();
        if (!validateServerClientID(serverClientId)) {
            // Thrown during onCreate, so a malformed id stops the activity before any sign-in is
            // attempted.
            throw new RuntimeException("Google server client id invalid!");
        }
        // The same server client id requests both an ID token and a server auth code, along with
        // the email that handleSignInResult requires.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId)
                .requestEmail()
                .requestServerAuthCode(serverClientId, /* forceCodeForRefreshToken = */ false)
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // Silent sign-in runs on every onStart until the interactive sign-in screen has been
        // opened; that screen's answer then comes to onActivityResult alone.
        if (mSignInStarted) {
            return;
        }
        showProgressDialog();
        Task<GoogleSignInAccount> task = mGoogleSignInClient.silentSignIn();
        task.addOnCompleteListener(this, new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> task) {
                handleSignInResult(task);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the spinner whenever the activity leaves the foreground, for instance while the
        // sign-in screen covers it.
        hideProgressDialog();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        Log.d(TAG, "handleSignInResult");

        // Hidden first because each branch below either ends the flow, opens the sign-in screen,
        // or starts RetrieveTokenTask, which shows the dialog again in onPreExecute.
        hideProgressDialog();
        try {
            // getResult rethrows a failed task's error as ApiException, so every failed sign-in is
            // handled by the catch block.
            GoogleSignInAccount acct = task.getResult(ApiException.class);
            String emailAddress = acct == null ? null : acct.getEmail();

            if (emailAddress == null) {
                requestFailed();
            } else {
                new RetrieveTokenTask(this, emailAddress).execute();
            }
        } catch (ApiException apiException) {
            // status 4 means an interactive sign-in is required
            int status = apiException.getStatusCode();
            Log.e(TAG, "signInResult:failed code=" + status);
            if (CommonStatusCodes.SIGN_IN_REQUIRED == status) {
                signIn();
            } else {
                requestFailed();
            }
        }
    }

    /**
     * Only a non-empty id whose trimmed form lacks the suffix is rejected. A null or empty id
     * returns true, and "abc.apps.googleusercontent.com " with a trailing space passes after
     * trimming.
     */
    private boolean validateServerClientID(String serverClientID) {
        String suffix = ".apps.googleusercontent.com";
        if (!TextUtils.isEmpty(serverClientID) && !serverClientID.trim().endsWith(suffix)) {
            Log.e(TAG, "Invalid server client ID in client app, must end with " + suffix);
            return false;
        }
        return true;
    }

    /**
     * Starts the interactive Google sign-in flow
     */
    private void signIn() {
        Log.d(TAG, " Google sign-in ");
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Set before launching so the onStart that follows the return from the sign-in screen does
        // not begin another silent sign-in.
        mSignInStarted = true;
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Google fail
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
        // Clears the spinner before reporting, since the flow ends here with requestFailed.
        hideProgressDialog();
        requestFailed();
    }

    /**
     * Loading spinner management
     */
    private void showProgressDialog() {
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Must return an id that passes validateServerClientID, or onCreate throws.
     */
    protected abstract String getServerClientId();

    abstract protected void doneSuccessfully(String email, String token);

    abstract protected void requestFailed();

    /**
     * Holds the activity only weakly, so it can be collected if destroyed during the fetch; the UI
     * callbacks then do nothing.
     */
    private static class RetrieveTokenTask extends AsyncTask<Void, Void, String> {

        private final WeakReference<GoogleConnectTemplateActivity> mParentActivity;
        private final WeakReference<Context> mContextRef;
        private final String mEmail;

        RetrieveTokenTask(GoogleConnectTemplateActivity parentActivity, String email) {
            mParentActivity = new WeakReference<>(parentActivity);
            // doInBackground uses the application context, which outlives the activity, to call
            // GoogleAuthUtil.
            mContextRef = new WeakReference<>(parentActivity.getApplicationContext());
            mEmail = email;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            final GoogleConnectTemplateActivity parentActivity = mParentActivity.get();
            if (parentActivity != null) {
                parentActivity.showProgressDialog();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when the context has been collected or getToken throws, and onPostExecute
            // reports null as requestFailed.
            String accessToken = null;
            Context context = mContextRef.get();
            if (context != null) {
                Account account = new Account(mEmail, GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE);
                try {
                    // Blocking call, which is why it runs in doInBackground; the scope string
                    // requests profile and email access for the account.
                    accessToken = GoogleAuthUtil.getToken(context, account, "oauth2:profile email");
                } catch (GoogleAuthException | IOException e) {
                    Log.e(TAG, "GoogleAuth getToken error: ", e);
                }
            }
            return accessToken;
        }

        @Override
        protected void onPostExecute(String accessToken) {
            final GoogleConnectTemplateActivity parentActivity = mParentActivity.get();
            // If the activity is gone, the result is dropped and neither doneSuccessfully nor
            // requestFailed runs.
            if (parentActivity != null) {
                parentActivity.hideProgressDialog();
                if (accessToken == null) {
                    parentActivity.requestFailed();
                } else {
                    parentActivity.doneSuccessfully(mEmail, accessToken);
                }
            }
        }
    }
}
