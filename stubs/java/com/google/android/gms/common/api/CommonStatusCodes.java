package com.google.android.gms.common.api;

/** Stand-in for Google Play services' CommonStatusCodes. */
public class CommonStatusCodes {
    public static final int SUCCESS = 0;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int DEVELOPER_ERROR = 10;
    public static final int CANCELED = 16;

    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case SUCCESS:
                return "SUCCESS";
            case DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            // Unlike the library, SIGN_IN_REQUIRED and CANCELED fall here unnamed.
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
