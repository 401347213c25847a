/*
 * Records which app version ran before and which runs now, in the private app_update preferences.
 * The old value is read before it is overwritten.
 */
package app.modules.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brarilia.oauth2.utils.DeviceInfo;

/**
 * Work done once after the app was updated: remembers the version the app was updated from and to.
 */
public final class AppUpdateHandler {
    public static final String TAG = "AppUpdateHandler";
    public static final String PREFS_NAME = "app_update";
    public static final String KEY_PREVIOUS_VERSION = "previous_version";
    public static final String KEY_CURRENT_VERSION = "current_version";

    private AppUpdateHandler() {
    }

    public static void handleUpdate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // On a first install nothing is stored yet, so previous is null. Writing null with
        // putString removes the previous_version key.
        String previous = prefs.getString(KEY_CURRENT_VERSION, null);
        String current = DeviceInfo.getAppVersion(context);
        Log.i(TAG, "updated from " + previous + " to " + current);
        // apply() writes asynchronously. If handleUpdate is called twice without a version change,
        // previous ends up equal to current.
        prefs.edit().putString(KEY_PREVIOUS_VERSION, previous).putString(KEY_CURRENT_VERSION, current).apply();
    }
}
