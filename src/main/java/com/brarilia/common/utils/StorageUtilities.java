package com.brarilia.common.utils;

import android.content.Context;
import android.os.StatFs;

public class StorageUtilities {

    /**
     * Free bytes on the app's data partition, as text.
     */
    public static String getAvailableSpace(Context context) {
        StatFs stat = new StatFs(context.getFilesDir().getAbsolutePath());
        return String.valueOf(stat.getAvailableBytes());
    }
}
