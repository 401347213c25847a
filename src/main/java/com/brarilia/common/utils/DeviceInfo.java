package com.brarilia.common.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Locale;

/**
 * Device facts sent to the older backend API (model, versions, operator, locale, Wi-Fi name).
 * Model, manufacturer and tablet come from {@link com.brarilia.oauth2.utils.DeviceInfo}.
 */
public class DeviceInfo {

    private final Context mContext;

    public DeviceInfo(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The app's version name, or "" when the package cannot be read. */
    public static String getApplicationVersion(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static String getDeviceModel() {
        return com.brarilia.oauth2.utils.DeviceInfo.Companion.getDeviceModel();
    }

    public static String getDeviceManufacturer() {
        return com.brarilia.oauth2.utils.DeviceInfo.Companion.getDeviceManufacturer();
    }

    public static boolean isTablet(Context context) {
        return com.brarilia.oauth2.utils.DeviceInfo.Companion.isTablet(context);
    }

    public static String getOperatingSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Mobile network code of the SIM's operator, or null without a SIM.
     */
    public static String getDeviceSimOperatorNetworkCode(Context context) {
        String operator = simOperator(context);
        return operator == null || operator.length() < 4 ? null : operator.substring(3);
    }

    /**
     * Mobile country code of the SIM's operator, or null without a SIM.
     */
    public static String getDeviceSimOperatorCountryCode(Context context) {
        String operator = simOperator(context);
        return operator == null || operator.length() < 3 ? null : operator.substring(0, 3);
    }

    private static String simOperator(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null ? null : telephony.getSimOperator();
    }

    /**
     * "enabled" when this app is an active device administrator, else "disabled".
     */
    public static String getDeviceAdminState(Context context) {
        DevicePolicyManager policyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = policyManager == null ? null : policyManager.getActiveAdmins();
        if (admins != null) {
            for (ComponentName admin : admins) {
                if (context.getPackageName().equals(admin.getPackageName())) {
                    return "enabled";
                }
            }
        }
        return "disabled";
    }

    public Locale getLocaleObject() {
        return mContext.getResources().getConfiguration().locale;
    }

    /**
     * Language and country, e.g. "en_US".
     */
    public String getLocale() {
        return getLocaleObject().toString();
    }

    /**
     * Name of the Wi-Fi network the device is on, or "" when unknown.
     */
    public String getSsid() {
        try {
            WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            String ssid = info == null ? null : info.getSSID();
            return ssid == null ? "" : ssid.replace("\"", "");
        } catch (SecurityException e) {
            return "";
        }
    }
}
