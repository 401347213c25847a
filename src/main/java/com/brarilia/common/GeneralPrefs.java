/*
 * Typed getters and setters over SharedPreferencesUtilities, each pair using its own fixed key
 * with the general_ prefix. A read of a missing key returns whatever SharedPreferencesUtilities
 * gives for it. The one exception is isAnonymous, which passes true as its default. No method
 * depends on another being called first.
 */
package com.brarilia.common;

import android.content.Context;

import com.brarilia.common.utils.SharedPreferencesUtilities;

/**
 * The common library's own preferences: account state, backend operation, partner and app id.
 */
public class GeneralPrefs {

    /**
     * These key names are part of the stored data. Renaming one leaves the values saved under the
     * old name unread.
     */
    private static final String PREF_OAUTH_SECRET = "general_oauth_secret";
    private static final String PREF_OE_SERVER_OPERATION = "general_oe_server_operation";
    private static final String PREF_PARTNER_ID = "general_partner_id";
    private static final String PREF_ANONYMOUS = "general_anonymous";
    private static final String PREF_REGISTERED = "general_registered";
    private static final String PREF_APP_ID = "general_app_id";

    public static String getOauthSecret(Context context) {
        return SharedPreferencesUtilities.getString(context, PREF_OAUTH_SECRET);
    }

    public static void setOauthSecret(Context context, String secret) {
        SharedPreferencesUtilities.putString(context, PREF_OAUTH_SECRET, secret);
    }

    public static String getOeServerOperation(Context context) {
        return SharedPreferencesUtilities.getString(context, PREF_OE_SERVER_OPERATION);
    }

    public static void setOeServerOperation(Context context, String operation) {
        SharedPreferencesUtilities.putString(context, PREF_OE_SERVER_OPERATION, operation);
    }

    public static String getPartnerId(Context context) {
        return SharedPreferencesUtilities.getString(context, PREF_PARTNER_ID);
    }

    public static void setPartnerId(Context context, String partnerId) {
        SharedPreferencesUtilities.putString(context, PREF_PARTNER_ID, partnerId);
    }

    /**
     * Defaults to true, so a device that never called setAnonymous counts as anonymous until
     * setAnonymous(context, false) is stored.
     */
    public static boolean isAnonymous(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, PREF_ANONYMOUS, true);
    }

    public static void setAnonymous(Context context, boolean anonymous) {
        SharedPreferencesUtilities.putBoolean(context, PREF_ANONYMOUS, anonymous);
    }

    /**
     * Unlike isAnonymous, this passes no default, so SharedPreferencesUtilities decides what a
     * missing key reads as.
     */
    public static boolean isRegistered(Context context) {
        return SharedPreferencesUtilities.getBoolean(context, PREF_REGISTERED);
    }

    public static void setRegistered(Context context, boolean registered) {
        SharedPreferencesUtilities.putBoolean(context, PREF_REGISTERED, registered);
    }

    public static void setAppId(Context context, String appId) {
        SharedPreferencesUtilities.putString(context, PREF_APP_ID, appId);
    }
}
