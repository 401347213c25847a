package com.brarilia.common.utils;

import android.content.Context;

import java.util.Locale;

/**
 * Builds the address of a page of the web site in the device's language.
 */
public class UrlFormatter {

    /**
     * "https://host" + "account/recover/" gives "https://host/en/account/recover/" on an English
     * device.
     */
    public static String formatWithLanguageCode(Context context, String base, String path) {
        String language = Locale.getDefault().getLanguage();
        String start = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        String end = path.startsWith("/") ? path.substring(1) : path;
        return start + "/" + language + "/" + end;
    }
}
