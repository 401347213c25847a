package com.brarilia.common.utils;

import android.content.Context;
import android.text.TextUtils;

import com.brarilia.common.database.Settings;

/**
 * Access token of the older device API: the server's id of this device, the time in seconds and a
 * SHA-256 check of both, joined by dots. Empty while the device has no server id.
 */
public class AccessTokenUtil {

    public static String generateToken() {
        return generateToken("");
    }

    public static String generateToken(Context context, String appAcronym) {
        return generateToken(appAcronym == null ? "" : appAcronym);
    }

    private static String generateToken(String appAcronym) {
        String deviceId = Settings.isAvailable() ? Settings.readDeviceId() : "";
        if (TextUtils.isEmpty(deviceId)) {
            return "";
        }
        String body = deviceId + "." + (System.currentTimeMillis() / 1000);
        return body + "." + HashUtility.sha256(body, appAcronym);
    }
}
