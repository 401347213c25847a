package com.brarilia.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Whether another app could draw over this one to hijack taps.
 */
public class TapJackingUtils {

    /**
     * Safe when no installed app, other than this one and the system's, asks to draw over other
     * apps.
     */
    public static boolean isEnvironmentTapJackingSafe(Context context) {
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> overlayApps = packageManager.getPackagesHoldingPermissions(
                new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW}, 0);
        for (PackageInfo info : overlayApps) {
            boolean system = info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!system && !context.getPackageName().equals(info.packageName)) {
                return false;
            }
        }
        return true;
    }
}
