package com.brarilia.common.ui.dialogs;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;

import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.R;

/**
 * Helper class to build common dialogs
 */
public class CommonDialogs {

    private static final String LIST_PREFIX = "- ";
    private static final String TAG = "com.brarilia.common.ui.dialogs.CommonDialogs";
    private static final int INVALID_VERSION_CODE = -1;

    /****************************
     * Dialog builders
     ****************************/

    /**
     * Shows an alert that connectivity is not available and gives the user the possibility
     * to take action.
     * @param context Activity context (use getActivity() if in Fragment)
     */
    public static void showNetworkUnavailable(final FragmentActivity context) {
        showNetworkUnavailable(context, R.string.PleaseEnableNetwork);
    }

    /**
     * Same as showNetworkUnavailable(context) but a custom message is added
     * @param context Activity context (use getActivity() if in Fragment)
     * @param descRes Message displayed as body text
     */
    public static void showNetworkUnavailable(final FragmentActivity context, final int descRes){
        showNetworkUnavailable(context, R.string.NoNetworkAvailable, descRes);
    }

    /**
     * Same as showNetworkUnavailable(context, descRes) but a custom title is added
     * @param context Activity context (use getActivity() if in Fragment)
     * @param titleRes Title of the dialog
     * @param descRes Message displayed as body text
     */
    public static void showNetworkUnavailable(final FragmentActivity context, final int titleRes, final int descRes){
        // The dialog dismisses after this listener returns, so the settings screen opens over the
        // activity with the dialog already closing.
        OnClickListener gotoSettingsBtnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(Settings.ACTION_SETTINGS));
            }
        };

        // Cancel has no listener, so pressing it only dismisses the dialog.
        new BrariliaDialog.Builder(context)
                .setTitle(titleRes)
                .setDesc(descRes)
                .setNegativeButton(R.string.Cancel)
                .setPositiveButton(R.string.goto_settings, R.drawable.settings_icon, gotoSettingsBtnClickListener)
                .show(context.getSupportFragmentManager());
    }

    /**
     * Shows rate me dialog
     * @param context Activity context (use getActivity() if in Fragment)
     * @param descRes Message displayed as body text
     */
    public static void showRateMe(final FragmentActivity context, final int descRes) {
        // The dialog dismisses after this listener runs. "Not now" has no listener and only
        // dismisses.
        OnClickListener rateNowListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                RateMeDialogUtils.gotoRatingPage(context);
            }
        };

        (new BrariliaDialog.Builder(context))
                .setTitle(R.string.rateMeDialog_title)
                .setDesc(descRes)
                .setNegativeButton(R.string.not_now)
                .setPositiveButton(R.string.rateMeDialog_possitiveBtn, R.drawable.settings_icon, rateNowListener)
                .addImage(R.drawable.stars)
                .show(context.getSupportFragmentManager());
        // This runs as soon as show is requested. That is before the fragment transaction
        // executes, and whichever button is later pressed.
        RateMeDialogUtils.saveDisplayTime(context);
    }

    public static void showSocialShare(final FragmentActivity context, final SocialShareResolver resolver) {
        showSocialShare(context, R.string.share_dialog_title, R.string.share_dialog_details, resolver);
    }

    /**
     * Each button gets null text and only an icon, so it is built as an icon-only button.
     */
    public static void showSocialShare(final FragmentActivity context, int titleRes, int descRes, final SocialShareResolver resolver) {

        // One listener serves all three buttons. BrariliaDialog passes the clicked button container,
        // so its id (btn_negative, btn_middle or btn_positive) selects the network. The dialog
        // dismisses after the share call returns.
        OnClickListener shareListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_negative) {
                    SocialShare.FACEBOOK.share(context, resolver.getShareText(SocialShare.FACEBOOK));
                } else if (v.getId() == R.id.btn_middle) {
                    SocialShare.TWITTER.share(context, resolver.getShareText(SocialShare.TWITTER));
                } else if (v.getId() == R.id.btn_positive) {
                    SocialShare.GOOGLE_PLUS.share(context, resolver.getShareText(SocialShare.GOOGLE_PLUS));
                }
            }
        };

        (new BrariliaDialog.Builder(context))
                .setTitle(titleRes)
                .setDesc(descRes)
                .setNegativeButton(null, R.drawable.icon_facebook, shareListener)
                .setMiddleButton(null, R.drawable.icon_twitter, shareListener)
                .setPositiveButton(null, R.drawable.icon_google_plus, shareListener)
                .show(context.getSupportFragmentManager());
    }

}
