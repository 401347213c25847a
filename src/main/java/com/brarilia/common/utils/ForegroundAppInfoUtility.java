package com.brarilia.common.utils;

/**
 * Remembers which of the app's screens is in front ("" when none is).
 */
public class ForegroundAppInfoUtility {

    private static volatile String sCurrentBrariliaClassName = "";

    public static void saveCurrentBrariliaClassName(String className) {
        sCurrentBrariliaClassName = className == null ? "" : className;
    }

    public static String getCurrentBrariliaClassName() {
        return sCurrentBrariliaClassName;
    }
}
