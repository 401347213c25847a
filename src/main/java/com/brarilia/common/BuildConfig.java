package com.brarilia.common;

/**
 * Build constants of the common library.
 */
public final class BuildConfig {
    public static final boolean DEBUG = com.brarilia.vpn.BuildConfig.DEBUG;
    public static final String LIBRARY_PACKAGE_NAME = "com.brarilia.common";
}
