/*
 * Hosts the account setup screens. onCreate turns a trial request into sign-up and shows an
 * AuthenticationFragment for the action. It fetches an anonymous token if one is needed and sets
 * itself as the view of the shared AuthenticationPresenter. The presenter then calls the
 * AuthenticationViewContract methods to show errors and toasts, swap in an OTP fragment, and
 * finish through onFinishSetup. How the companion started the activity, plainly or for a result,
 * decides whether finishing opens the main screen or returns RESULT_OK.
 */
package com.brarilia.vpn.ui.authentication;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import com.brarilia.vpn.BrariliaVPNApplication;
import com.brarilia.vpn.R;
import com.brarilia.vpn.util.AccountUtils;
import com.brarilia.vpn.util.AppPreferences;
import com.brarilia.vpn.common.account.AccountFetcher;
import com.brarilia.vpn.util.auth.SessionStore;
import com.brarilia.vpn.ui.authentication.gdpr.ConfirmRegisteredEmailActivity;
import com.brarilia.vpn.ui.main.Navigator;

public final class SetupAccountActivity extends androidx.fragment.app.FragmentActivity implements AuthenticationViewContract {
    public AuthenticationFragment authenticationFragment;
    public OtpFragment otpFragment;
    public String mAction;
    /**
     * The only instance, because SetupAccountCompanion's constructor is private.
     */
    public static final SetupAccountCompanion Companion = new SetupAccountCompanion();
    public static final String TAG = SetupAccountActivity.class.getSimpleName();
    /**
     * These are mutable statics, and their values are placed on the intent as its action.
     */
    public static String ACTION_SIGN_UP = "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_UP";
    public static String ACTION_SIGN_IN = "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_IN";
    public static String ACTION_TRIAL = "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_TRIAL";
    
    @Override
    public void onCreate(@org.jetbrains.annotations.Nullable()
    android.os.Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_setup);
        Intent intent = getIntent();
        // The isEmpty check keeps a null action away from equals.
        if (!TextUtils.isEmpty(intent.getAction()) && intent.getAction().equals(ACTION_TRIAL)) {
            // a trial goes through the sign-up flow
            mAction = ACTION_SIGN_UP;
        } else {
            // Any other action, null included, goes to the fragment unchanged.
            mAction = intent.getAction();
        }
        authenticationFragment = AuthenticationFragment.Companion.newInstance(mAction);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.container, authenticationFragment);
        transaction.commit();
        // The token is fetched if the device is not registered or the stored anonymous token is
        // empty.
        if (!AppPreferences.INSTANCE.isDeviceRegistered(this)
                || SessionStore.INSTANCE.getAnonymousAccessToken().length() == 0) {
            AccountFetcher.INSTANCE.fetchAnonymousToken(BrariliaVPNApplication.Companion.getAppContext(), new AccountCallback());
        }
        AuthenticationPresenter presenter = AuthenticationPresenter.Companion.getInstance();
        // The presenter is shared, so this points its callbacks at this activity and replaces any
        // earlier view.
        presenter.view = this;
        presenter.context = getContext();
    }
    
    @Override
    public void onFinishSetup() {
        // A signed-in user whose email is unconfirmed goes to the confirmation screen first,
        // whichever way this activity was started.
        if (!TextUtils.isEmpty(SessionStore.INSTANCE.getPermanentAccessToken()) && !AccountUtils.isEmailConfirmed(this)) {
            startActivity(new Intent(this, ConfirmRegisteredEmailActivity.class));
        } else if (getCallingActivity() == null) {
            if (!Navigator.Companion.isMainActivityRunning()) {
                startActivity(Navigator.Companion.getMainIntent(this));
            }
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }
    
    @Override
    public void displayErrorDialog(int titleId, int messageId) {
        authenticationFragment.showErrorDialog(getString(titleId), getString(messageId));
    }
    
    @Override
    public void makeToast(int stringId, int duration) {
        Toast.makeText(this, getString(stringId), duration).show();
    }
    
    @Override
    public void tryToLogin() {
        authenticationFragment.tryToLogin();
    }
    
    @Override
    public void dismissDialog() {
        authenticationFragment.dismissDialog();
        // otpFragment stays null until showOtpFragment first runs.
        if (otpFragment != null) {
            otpFragment.mProgressDialogUtil.dismiss();
        }
    }
    
    @Override
    public String getAuthenticationFragmentAction() {
        return authenticationFragment.mAction;
    }
    
    @Override
    public void showPasswordError(int stringId) {
        // Errors are dropped while the fragment is not attached, such as after the OTP fragment
        // has replaced it.
        if (authenticationFragment.isAdded()) {
            authenticationFragment.showPasswordError(getString(stringId));
        }
    }
    
    @Override
    public void showOtpFragment(@org.jetbrains.annotations.NotNull()
    String phoneNumber, @org.jetbrains.annotations.NotNull()
    String error) {
        // The first call replaces the authentication fragment with the OTP fragment for this phone
        // number; later calls only show the error on it.
        if (otpFragment == null) {
            otpFragment = OtpFragment.Companion.newInstance(phoneNumber);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, otpFragment);
            transaction.commit();
        } else {
            otpFragment.showError(error);
        }
    }
    
    @Override
    public SetupAccountActivity getMyActivity() {
        return this;
    }
    
    @Override
    @org.jetbrains.annotations.NotNull()
    public SetupAccountActivity getContext() {
        return this;
    }
    
    /**
     * Starts this activity with a given action, either plainly or for a result, and exposes the
     * sign-in and sign-up action strings.
     */
    public static final class SetupAccountCompanion {
        
        public final void start(@org.jetbrains.annotations.NotNull()
        android.content.Context context, @org.jetbrains.annotations.NotNull()
        String action) {
            Intent intent = new Intent(context, SetupAccountActivity.class);
            intent.setAction(action);
            context.startActivity(intent);
        }
        
        public final void startForResult(@org.jetbrains.annotations.NotNull()
        androidx.fragment.app.FragmentActivity activity, int requestCode, @org.jetbrains.annotations.NotNull()
        String action) {
            Intent intent = new Intent(activity, SetupAccountActivity.class);
            intent.setAction(action);
            activity.startActivityForResult(intent, requestCode);
        }
        
        public final String getSignInAction() {
            return ACTION_SIGN_IN;
        }
        
        public final String getSignUpAction() {
            return ACTION_SIGN_UP;
        }
        
        private SetupAccountCompanion() {
        }
    }
}
