/*
 * Shows the email address from the stored user profile and keeps checking the account while the
 * user confirms it. onCreate fills the email field from the saved user JSON and attaches the
 * resend and wrong-email click listeners. Each onResume raises isPulling, fetches the profile once
 * and schedules a MainRefreshRunnable that receives this activity and the Handler it was posted
 * on; onPause lowers the flag again. Pressing back sends users who are not registered toward the
 * main screen, and re-fetches the profile for registered users who hold a token.
 */
package com.brarilia.vpn.ui.authentication.gdpr;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.brarilia.oauth2.controller.OAuthController;
import com.brarilia.vpn.core.tracking.EventTracker;
import lib.modules.vpn.ui.auth.confirm.BackPressedProfileCallback;
import lib.modules.vpn.ui.auth.confirm.MainRefreshRunnable;
import lib.modules.vpn.ui.auth.confirm.ProfileFetchCallback;
import lib.modules.vpn.ui.auth.confirm.ResendEmailListener;
import lib.modules.vpn.ui.auth.confirm.ResendEmailState;
import lib.modules.vpn.ui.auth.confirm.WrongEmailClickListener;
import com.brarilia.vpn.ui.main.Navigator;
import com.brarilia.vpn.util.AccountUtils;
import com.brarilia.vpn.util.AppPreferences;
import com.brarilia.vpn.util.PurchaseSupport;
import com.brarilia.vpn.util.auth.SessionStore;

import com.brarilia.oauth2.model.UserProfile;
import com.brarilia.vpn.R;
import com.brarilia.vpn.ui.fonts.KievitCompProLightTextView;
import com.google.android.material.textfield.TextInputEditText;

public final class ConfirmRegisteredEmailActivity extends AppCompatActivity {
    /**
     * Built once in the static block; its only member returns TAG.
     */
    public static final Companion Companion;
    public static String TAG;
    public java.util.HashMap viewCache;
    public final String SCREEN_NAME = "emailConfirmationView";
    /**
     * Starts true; onResume sets it true and onPause sets it false, and isPulling() exposes the
     * current value to other code.
     */
    public boolean isPulling = true;

    static {
        TAG = "ConfirmEmailActivity";
        Companion = new Companion();
    }

    public static final class Companion {
        private Companion() {
        }

        public final String getTAG() {
            return ConfirmRegisteredEmailActivity.TAG;
        }
    }

    /**
     * Does nothing when the permanent access token is empty; otherwise it refreshes the session
     * before asking OAuthController for the user, and the result goes to ProfileFetchCallback.
     */
    public final void fetchUserData() {
        if (SessionStore.INSTANCE.getPermanentAccessToken().length() > 0) {
            AccountUtils.refreshSession();
            new OAuthController(SessionStore.INSTANCE).fetchUser(new ProfileFetchCallback(this));
        }
    }

    /**
     * When Navigator reports the main screen alive, finishing this one returns to it; otherwise a
     * new main screen is started through goToMain.
     */
    public final void goToMainWithoutRefresh() {
        if (Navigator.Companion.isMainAlive()) {
            finish();
        } else {
            goToMain();
        }
    }

    public final boolean isPulling() {
        return this.isPulling;
    }

    public final void goToMain() {
        startActivity(Navigator.Companion.createIntent(this));
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs before any check below. A registered user with a token
        // gets a profile fetch handled by BackPressedProfileCallback, a registered user without a
        // token gets nothing more, and anyone else goes through goToMainWithoutRefresh.
        super.onBackPressed();
        if (PurchaseSupport.Companion.isRegistered(this)) {
            if (SessionStore.INSTANCE.getPermanentAccessToken().length() > 0) {
                new OAuthController(SessionStore.INSTANCE).fetchUser(new BackPressedProfileCallback(this));
                return;
            }
            return;
        }
        goToMainWithoutRefresh();
    }

    @Override
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.gdpr_confirm);
        EventTracker.INSTANCE.trackScreen(this.SCREEN_NAME);
        // The email shown comes from the locally saved profile JSON, not from a server call.
        String userJson = AppPreferences.INSTANCE.getUserJson(this);
        UserProfile userProfile = new UserProfile(userJson);
        ((TextInputEditText) findCachedViewById(R.id.confirm_email)).setText(userProfile.getEmail());
        // One state object is shared by every resend click for the life of this screen.
        ResendEmailState resendEmailState = new ResendEmailState();
        ((KievitCompProLightTextView) findCachedViewById(R.id.txt_resend_email)).setOnClickListener(new ResendEmailListener(this, resendEmailState));
        ((KievitCompProLightTextView) findCachedViewById(R.id.txt_confirm_wrong_email)).setOnClickListener(new WrongEmailClickListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        this.isPulling = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isPulling = true;
        fetchUserData();
        android.os.Handler handler = new android.os.Handler();
        // Polls the account state every two seconds while the screen is visible
        handler.postDelayed(new MainRefreshRunnable(this, handler, 2000L), 2000L);
    }

    /**
     * Each id is looked up once and the view is kept in a lazily created map. An id that
     * findViewById cannot resolve is stored as null and is therefore searched again on every call.
     */
    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new java.util.HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }
}
