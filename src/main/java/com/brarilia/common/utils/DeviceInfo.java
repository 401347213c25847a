package com.brarilia.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Facts about this device and app.
 */
public class DeviceInfo {

    /** The app's version name, or "" when the package cannot be read. */
    public static String getApplicationVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
