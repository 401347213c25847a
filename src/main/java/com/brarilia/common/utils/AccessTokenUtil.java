package com.brarilia.common.utils;

import android.content.Context;

/**
 * The access token of the account system used before OAuth, as the old sign-in stored it for an
 * app; it is traded for OAuth tokens when an old account is migrated.
 */
public class AccessTokenUtil {

    private static final String PREF_ACCESS_TOKEN = "pref_access_token_";

    /** The stored old token of the app with this acronym, or "" when there is none. */
    public static String generateToken(Context context, String appAcronym) {
        String token = SharedPreferencesUtilities.getString(context, PREF_ACCESS_TOKEN + appAcronym);
        return token == null ? "" : token;
    }
}
