package com.brarilia.vpn;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.brarilia.vpn";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "brarilia";
    public static final int VERSION_CODE = 3762;
    public static final String VERSION_NAME = "3.9.7";
}
