package com.brarilia.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts activities that may have no handler on the device.
 */
public class ActivityUtility {

    /**
     * Starts the intent when an installed app handles it; returns false when none does.
     */
    public static boolean startActivity(Context context, Intent intent) {
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        return true;
    }
}
