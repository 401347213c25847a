/*
 * Wraps the app's default shared preferences in typed getters and setters. Getters fall back to a
 * default for an absent key, and setters write with apply. Each call fetches the store anew, and
 * apply updates memory at once while the disk write happens later.
 */
package com.brarilia.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the app's default shared preferences.
 */
public class SharedPreferencesUtilities {

    private static SharedPreferences preferences(Context context) {
        // Going through the application context means every caller reaches the same store,
        // whatever context it passes.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static boolean containsField(Context context, String key) {
        return preferences(context).contains(key);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defaultValue) {
        String value = preferences(context).getString(key, defaultValue);
        // A null from the store gives back the default, so the one-argument getter returns an
        // empty string for a missing key.
        return value == null ? defaultValue : value;
    }

    public static void putString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getBoolean(context, key, false);
    }

    /**
     * Reading a key that holds another type throws ClassCastException, as with every typed getter
     * here.
     */
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return getLong(context, key, 0L);
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return preferences(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    /**
     * A consent is stored as the time it was given; any stored time counts as given.
     */
    public static boolean hasConsent(Context context, String key) {
        // Zero, a negative value or a missing key all mean no consent.
        return getLong(context, key, 0L) > 0L;
    }

    public static void remove(Context context, String key) {
        preferences(context).edit().remove(key).apply();
    }
}
