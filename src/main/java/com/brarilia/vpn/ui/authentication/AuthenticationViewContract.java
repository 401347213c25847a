/*
 * Lists what AuthenticationPresenter calls on its screen: dialogs, toasts and field errors given
 * as string resource ids, the switch to the code step, the end of setup, and access to a context
 * and activity.
 */
package com.brarilia.vpn.ui.authentication;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

/**
 * What the account presenter asks of its screen.
 */
public interface AuthenticationViewContract {

    void onFinishSetup();

    void displayErrorDialog(int titleId, int messageId);

    void makeToast(int stringId, int duration);

    void tryToLogin();

    void dismissDialog();

    String getAuthenticationFragmentAction();

    void showPasswordError(int stringId);

    void showOtpFragment(String phoneNumber, String error);

    FragmentActivity getMyActivity();

    Context getContext();
}
