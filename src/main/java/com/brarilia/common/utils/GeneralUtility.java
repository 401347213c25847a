package com.brarilia.common.utils;

import android.text.TextUtils;

public class GeneralUtility {

    /**
     * The value, or the fallback when the value is null or empty.
     */
    public static String defaultString(String value, String fallback) {
        return TextUtils.isEmpty(value) ? fallback : value;
    }
}
