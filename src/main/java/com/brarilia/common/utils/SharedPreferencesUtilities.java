package com.brarilia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the app's default preferences.
 */
public class SharedPreferencesUtilities {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }
}
