/*
 * Opens this app's store listing, and records or reads, in private shared preferences, the
 * wall-clock time at which the rate-me dialog was last shown.
 */
package com.brarilia.common.ui.dialogs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

/**
 * The rating page of this app in the store, and when the rate-me dialog was last shown.
 */
public class RateMeDialogUtils {

    /**
     * Package-private, so other classes of this package can reach the same preferences file and
     * key.
     */
    static final String PREFS_NAME = "rate_me_dialog";
    static final String KEY_DISPLAY_TIME = "display_time";

    public static void gotoRatingPage(FragmentActivity activity) {
        String packageName = activity.getPackageName();
        // The market scheme needs an installed store app; without one startActivity throws, and
        // the web listing for the same package is opened instead.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException noStore) {
            // If nothing handles the web link either, this second exception propagates to the
            // caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * apply writes to disk asynchronously, but a following getDisplayTime in the same process sees
     * the new value at once.
     */
    public static void saveDisplayTime(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(KEY_DISPLAY_TIME, System.currentTimeMillis()).apply();
    }

    public static long getDisplayTime(Context context) {
        // 0 when no time was ever saved.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_DISPLAY_TIME, 0L);
    }
}
