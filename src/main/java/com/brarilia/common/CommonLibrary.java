package com.brarilia.common;

/**
 * Settings of the common library that the app sets at start.
 */
public class CommonLibrary {
    public static boolean DEBUG = BuildConfig.DEBUG;
}
