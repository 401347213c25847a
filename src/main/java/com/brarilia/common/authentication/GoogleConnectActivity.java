/*
 * Activity that gets a Google sign-in token for a caller that supplied a server client id.
 * newInstanceForResult passes the id as an extra, and onCreate reads it before calling
 * super.onCreate. getServerClientId hands it to the template base class, which reports through
 * doneSuccessfully or requestFailed. Both set the result and finish.
 */
package com.brarilia.common.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.brarilia.common.R;
import com.brarilia.common.authentication.googleconnect.GoogleConnectTemplateActivity;
import com.brarilia.common.utils.ProgressDialogUtil;

public class GoogleConnectActivity extends GoogleConnectTemplateActivity {

    private static final String SERVER_CLIENT_ID_EXTRA = "extra_client_id";
    private static final String REQUEST_CODE_EXTRA = "extra_request_code";

    public static final String GOOGLE_TOKEN_EXTRA = "extra_google_token";
    public static final String GOOGLE_EMAIL_EXTRA = "extra_google_email";
    private static final String TAG = GoogleConnectActivity.class.getSimpleName();
    private String clientId = null;

    private ProgressDialogUtil mProgressDialogUtil;

    public static void newInstanceForResult(Activity activity, String serverClientId, int requestCode) {
        Intent i = new Intent(activity, GoogleConnectActivity.class);
        i.putExtra(SERVER_CLIENT_ID_EXTRA, serverClientId);
        i.putExtra(REQUEST_CODE_EXTRA, requestCode);
        // The request code is stored as an extra and also used for startActivityForResult.
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.generic_loader_view);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(SERVER_CLIENT_ID_EXTRA)) {
            clientId = bundle.getString(SERVER_CLIENT_ID_EXTRA);
        }
        super.onCreate(savedInstanceState);

        // A missing id ends with RESULT_CANCELED, but onCreate still runs on. finishWithError runs
        // here before mProgressDialogUtil exists, which the null check in dismissProgressDialog
        // allows.
        if (clientId == null) {
            Log.d(TAG, "something went wrong, empty google client id");
            finishWithError();
        }

        mProgressDialogUtil = new ProgressDialogUtil(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        dismissProgressDialog();
    }

    @Override
    protected String getServerClientId() {
        return clientId;
    }

    private void finishWithError() {
        Log.e(TAG, "finishWithError ");
        Toast.makeText(this, getString(R.string.gpc_request_error), Toast.LENGTH_SHORT).show();

        dismissProgressDialog();

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void requestFailed() {
        Log.d(TAG, "requestFailed");
        finishWithError();
    }

    @Override
    protected void doneSuccessfully(String email, String token) {
        Log.d(TAG, "doneSuccessfully");

        dismissProgressDialog();

        Intent result = new Intent();

        result.putExtra(GOOGLE_TOKEN_EXTRA, token);
        result.putExtra(GOOGLE_EMAIL_EXTRA, email);
        // The caller finds the token and email under GOOGLE_TOKEN_EXTRA and GOOGLE_EMAIL_EXTRA.
        setResult(RESULT_OK, result);

        finish();
    }

    /**
     * Null-guarded because it can run before onCreate creates the dialog helper.
     */
    private void dismissProgressDialog() {
        if (mProgressDialogUtil != null) {
            mProgressDialogUtil.dismiss();
        }
    }
}
