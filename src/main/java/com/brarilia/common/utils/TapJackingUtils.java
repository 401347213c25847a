package com.brarilia.common.utils;

import android.content.Context;
import android.os.Build;

/**
 * Tap-jacking: from Android 12 the system itself blocks touches through untrusted overlays, so
 * there the app need not filter touches on obscured windows.
 */
public class TapJackingUtils {
    public static boolean isEnvironmentTapJackingSafe(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }
}
