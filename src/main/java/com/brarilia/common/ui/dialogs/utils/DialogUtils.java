package com.brarilia.common.ui.dialogs.utils;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.ui.dialogs.CommonDialogs;

/**
 * Shortcuts to the common dialogs for callers that hold a plain Activity.
 */
public class DialogUtils {

    public static void showNoNetworkDialog(Activity activity) {
        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
            CommonDialogs.showNetworkUnavailable((FragmentActivity) activity);
        }
    }
}
