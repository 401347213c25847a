package com.brarilia.common.utils;

/**
 * Remembers which of the app's activities is in the foreground ("" when none is).
 */
public class ForegroundAppInfoUtility {
    private static volatile String sCurrentBrariliaClassName = "";

    public static void saveCurrentBrariliaClassName(String className) {
        sCurrentBrariliaClassName = className == null ? "" : className;
    }
}
