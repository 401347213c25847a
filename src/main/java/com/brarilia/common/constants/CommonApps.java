/*
 * Maps six preinstalled package names, among them the Play Store and the system settings app, to
 * string resource IDs that describe what each app should be protected from. isRecommendedApp and
 * getRecommendedPackageList answer from the map's keys only. getCustomDescription resolves a
 * package's resource ID to text through a Context and falls back to an empty string.
 */
package com.brarilia.common.constants;

import android.content.Context;

import com.brarilia.common.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Consists of a list of preinstalled apps, each mapped to a custom description string.
 */
public class CommonApps {

    public static final String PACKAGE_NAME_GOOGLE_PLAY_STORE = "com.android.vending";

    public static final String PACKAGE_NAME_NATIVE_SETTINGS = "com.android.settings";

    /**
     * Amazon installer app
     */
    private final static String PACKAGE_NAME_AMAZON_APPS = "com.amazon.venezia";

    /**
     * Samsung installer app
     */
    private final static String PACKAGE_NAME_SAMSUNG_APPS = "com.sec.android.app.samsungapps";

    /**
     * Android package installer app
     */
    private final static String PACKAGE_NAME_PACKAGE_INSTALLER = "com.android.packageinstaller";

    /**
     * Google package installer app
     */
    private final static String PACKAGE_NAME_PACKAGE_INSTALLER_L = "com.google.android.packageinstaller";

    /**
     * Marks a package without a custom description string
     */
    private final static Integer NO_CUSTOM_DESCRIPTION = null;

    /**
     * Double-brace initialization fills an anonymous HashMap subclass once, when the class loads.
     * The three store packages share the install-or-uninstall text, the two package installers
     * share the uninstall-only text, and settings has its own text.
     */
    private static Map<String, Integer> sRecommendedAppsMap = new HashMap<String, Integer>() {{
        put(PACKAGE_NAME_GOOGLE_PLAY_STORE, R.string.recommended_app_prevent_install_or_uninstall);
        put(PACKAGE_NAME_AMAZON_APPS, R.string.recommended_app_prevent_install_or_uninstall);
        put(PACKAGE_NAME_SAMSUNG_APPS, R.string.recommended_app_prevent_install_or_uninstall);
        put(PACKAGE_NAME_PACKAGE_INSTALLER, R.string.recommended_app_prevent_uninstall);
        put(PACKAGE_NAME_NATIVE_SETTINGS, R.string.recommended_app_prevent_uninstall_or_settings_change);
        put(PACKAGE_NAME_PACKAGE_INSTALLER_L, R.string.recommended_app_prevent_uninstall);
    }};

    /**
     * Only the keys are checked, so a null or unknown name gives false and the resource value
     * plays no part.
     */
    public static boolean isRecommendedApp(String packageName) {
        return sRecommendedAppsMap.containsKey(packageName);
    }

    public static String getCustomDescription(Context context, String packageName) {
        Integer customDescriptionStringId = sRecommendedAppsMap.get(packageName);

        String customDescription = "";

        // get returns null for a package outside the map, and that null equals
        // NO_CUSTOM_DESCRIPTION. An unknown package therefore yields "" without using context,
        // while com.android.settings yields its settings-change text.
        if (customDescriptionStringId != NO_CUSTOM_DESCRIPTION) {
            customDescription = context.getString(customDescriptionStringId.intValue());
        }

        return customDescription;
    }

    /**
     * Returns the map's live key set rather than a copy, so removing an entry through it also
     * drops that package from isRecommendedApp.
     */
    public static Set<String> getRecommendedPackageList() {
        return sRecommendedAppsMap.keySet();
    }

}
