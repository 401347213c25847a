/*
 * Activity that runs a Facebook request through the template base class in one of two modes,
 * chosen by SHARE_TO_FB_ACTION_EXTRA. One mode is a login started for a result, the other shares a
 * quote and url. A progress dialog shown in onCreate is dismissed in onPause and on the login
 * outcomes. The base class calls back into the facebook* methods, which set the activity result
 * and finish. A login result carries the token and, when present, the email under the extra names
 * declared here.
 */
package com.brarilia.common.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brarilia.common.R;
import com.brarilia.common.authentication.facebookconnect.FBCFacebookTemplateActivity;
import com.brarilia.common.utils.ProgressDialogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnectActivity extends FBCFacebookTemplateActivity {

    private static final String TAG = FacebookConnectActivity.class.getSimpleName();

    public static final String FACEBOOK_TOKEN_EXTRA = "fb_token_extra";
    public static final String FACEBOOK_EMAIL_EXTRA = "fb__extra";
    private ProgressDialogUtil mProgressDialogUtil;

    /**
     * The caller gets the token and email back in onActivityResult under requestCode.
     */
    public static void newInstanceForResult(Activity activity, int requestCode) {
        Intent i = new Intent(activity, FacebookConnectActivity.class);
        i.putExtra(SHARE_TO_FB_ACTION_EXTRA, false);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Left as a no-op that only logs a warning.
     */
    @Deprecated
    public static void newInstanceOfFacebookShareContent(Context context, String title, String caption) {
        Log.w(TAG, "This method does nothing. Setting title & content in Facebook's ShareLinkContent is deprecated in Graph API 2.9.");
    }

    /**
     * Starts the share mode with startActivity; success and failure are shown to the user by a
     * toast.
     */
    public static void newInstanceOfShareOnFacebook(Context context, String quote, String url) {
        Intent i = new Intent(context, FacebookConnectActivity.class);
        i.putExtra(SHARE_TO_FB_QUOTE_EXTRA, quote);
        i.putExtra(SHARE_TO_FB_URL_EXTRA, url);
        i.putExtra(SHARE_TO_FB_ACTION_EXTRA, true);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_loader_view);
        mProgressDialogUtil = new ProgressDialogUtil(this);
        mProgressDialogUtil.show(getString(R.string.connecting_with_facebook));
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mProgressDialogUtil != null) {
            mProgressDialogUtil.dismiss();
        }
    }

    @Override
    protected void facebookRequestSuccessful(String token, JSONObject meObject) {
        mProgressDialogUtil.dismiss();
        Intent intent = new Intent();

        intent.putExtra(FACEBOOK_TOKEN_EXTRA, token);
        // A missing "email" field is only logged; the result is still RESULT_OK, with the token
        // and no email extra.
        try {
            intent.putExtra(FACEBOOK_EMAIL_EXTRA, meObject.getString("email"));
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void facebookRequestCanceled() {
        mProgressDialogUtil.dismiss();
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void facebookRequestFailed() {
        Log.d(TAG, "facebookRequestFailed");
        finishWithError();
    }

    @Override
    protected void facebookShareSuccessful(boolean posted) {
        // A share that ends without posting still returns RESULT_OK; only the toast text differs.
        String message = posted ? getString(R.string.post_to_facebook_success_message) : getString(R.string.post_to_facebook_error_message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void facebookShareFailed() {
        finishWithError();
    }

    @Override
    protected void facebookShareCanceled() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shared by login and share failures: error toast, dialog dismissed, RESULT_CANCELED, finish.
     */
    private void finishWithError() {
        Log.d(TAG, "finishWithError");
        Toast.makeText(this, getString(R.string.fbc_request_error), Toast.LENGTH_SHORT).show();
        mProgressDialogUtil.dismiss();
        setResult(RESULT_CANCELED);
        finish();
    }
}
