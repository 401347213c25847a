package com.brarilia.common.id;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.brarilia.oauth2.utils.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides device hardware id.
 */
@Deprecated
public class HardwareId {
    private static final String TAG = HardwareId.class.getSimpleName();

    /**
     * Last know hardware ID.
     */
    public static final String PREF_HARDWARE_ID = "pref_hardware_id";

    /**
     * Last know hardware ID type.
     */
    private static final String PREF_HARDWARE_ID_TYPE = "pref_hardware_id_type";

    /**
     * The database salt.
     */
    private static final String PREF_SALT = "pref_salt";

    /**
     * Oldest pref key for the device id.
     */
    private static final String PREF_REALLY_OLD_DEVICE_ID = "device_id";

    /**
     * Pref key for user_id.
     */
    private static final String PREF_USER_ID = "pref_user_id";

    /**
     * Pref key for device_id
     */
    private static final String PREF_DEVICE_ID = "pref_device_id";

    private static final String INVALID_ANDROID_ID = "9774d56d682e549c";
    private static final String INVALID_ID = "0000000000000000";

    /**
     * Cached id for the process, guarded by the HardwareId.class lock in get(). clearOldIds resets
     * it to null.
     */
    private static String UID;

    /**
     * Exact, case-sensitive matches are rejected by isHardwareIdValid, so build falls through to
     * the next id source.
     */
    private static final String[] BLACKLISTED_HW_IDS = {
            INVALID_ANDROID_ID,
            INVALID_ID,
            "0000ac0cc999d344ee4b2cb53ca074f04fe03a67",
            "0004476027466faa6887043463ede1e57e080358", "000492de179b4d3105157f20ddc5cefb5cdd8859",
            "00059561a2ca63a0f2abc462a9c250c29774bf86", "0005bb56d630ab693d8261b811b34bd82f0e7dc0",
            "0008cff2c8d6c9dcd292ae48e6e795c96420f773", "0009e1b9104efe48c4f577ec0991f536649f7ede",
            "000ac9a7d88d470bbc0850b87eedb883a715c49d", "000c4f62d6a6e5c7c1844cb22f2ae76c1b0b1c25",
            "000f07588a31cc9f56568d8b271dd50dcad208f6",
            "4a69d81b30af6b4882af6c27db4c3d20a342c1d5"
    };

    /**
     * Retrieves the device hardware id, preferring ids stored by older versions.
     *
     * @param context {@link Context}.
     * @return Hardware ID.
     */
    public static String get(Context context) {
        // The lock makes concurrent first calls resolve and cache UID only once.
        synchronized (HardwareId.class) {
            if (TextUtils.isEmpty(UID)) {
                String oldId;
                // Legacy keys are tried in a fixed order: device_id, pref_user_id, pref_device_id.
                // The first non-empty one becomes UID so existing installs keep their id.
                if (SharedPreferencesUtilities.containsField(context, PREF_REALLY_OLD_DEVICE_ID)
                        && !TextUtils.isEmpty((oldId = SharedPreferencesUtilities.getString(context, PREF_REALLY_OLD_DEVICE_ID)))) {
                    Log.i(TAG, "old user id detected(" + oldId + ") try update");
                    UID = oldId;
                    // Called only to make sure pref_hardware_id and its type are stored. The
                    // returned value is not used here.
                    getHardwareId(context);
                    UpdateUIDWorker.scheduleWorker(context);
                } else if (SharedPreferencesUtilities.containsField(context, PREF_USER_ID)
                        && !TextUtils.isEmpty((oldId = SharedPreferencesUtilities.getString(context, PREF_USER_ID)))) {
                    Log.i(TAG, "old user id detected(" + oldId + ") try update");
                    UID = oldId;
                    getHardwareId(context);
                    UpdateUIDWorker.scheduleWorker(context);
                } else if (SharedPreferencesUtilities.containsField(context, PREF_DEVICE_ID)
                        && !TextUtils.isEmpty((oldId = SharedPreferencesUtilities.getString(context, PREF_DEVICE_ID)))) {
                    Log.i(TAG, "old device id detected(" + oldId + ") try update");
                    UID = oldId;
                    getHardwareId(context);
                    UpdateUIDWorker.scheduleWorker(context);
                } else {
                    // With no legacy id, UID is the stored or newly built hardware id.
                    UID = getHardwareId(context);
                }
            }
        }
        return UID;
    }

    /**
     * Retrieves the device hardware id.
     *
     * @param context {@link Context}.
     * @return Hardware ID.
     */
    static String getHardwareId(Context context) {
        // Once stored, the hardware id is reused, and build runs only while the pref is empty.
        String hardwareId = SharedPreferencesUtilities.getString(context, HardwareId.PREF_HARDWARE_ID);

        if (TextUtils.isEmpty(hardwareId)) {
            HardwareIdInfo hardwareIdInfo = build(context);
            hardwareId = hardwareIdInfo.hardwareId;

            set(context, hardwareId, hardwareIdInfo.type);
        }
        return hardwareId;
    }

    public static boolean isLatestVersion(Context context) {
        // False while a legacy id is cached in UID. It becomes true after clearOldIds, when get()
        // falls back to the stored hardware id.
        String oldHardwareId = get(context);
        String newHardwareId = getHardwareId(context);

        return oldHardwareId.equals(newHardwareId);
    }

    /**
     * Returns the database salt.
     */
    public static String getSalt(Context context) {
        // The salt is written once and then never changes. It prefers device_id, then
        // pref_device_id, and skips pref_user_id. clearOldIds leaves pref_salt alone, so removing
        // legacy keys does not alter it.
        if (!SharedPreferencesUtilities.containsField(context, PREF_SALT)) {
            synchronized (HardwareId.class) {
                String oldId = SharedPreferencesUtilities.getString(context, PREF_REALLY_OLD_DEVICE_ID);
                String oldId2 = SharedPreferencesUtilities.getString(context, PREF_DEVICE_ID);
                if (!TextUtils.isEmpty(oldId)) {
                    SharedPreferencesUtilities.putString(context, PREF_SALT, oldId);
                    Log.d(TAG, "using device_id(" + oldId + ") as database salt");

                } else if (!TextUtils.isEmpty(oldId2)) {
                    SharedPreferencesUtilities.putString(context, PREF_SALT, oldId2);
                    Log.d(TAG, "using pref_device_id(" + oldId2 + ") as database salt");

                } else {
                    SharedPreferencesUtilities.putString(context, PREF_SALT, HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA));
                }
            }
        }
        // The default only applies if pref_salt is missing, since the branch above always writes
        // it.
        return SharedPreferencesUtilities.getString(context, PREF_SALT, HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA));
    }

    /**
     * Retrieves the type of the saved hardware ID: "AndroidId", "BuildSerial" or "RandomUuid"
     *
     * @param context {@link Context}.
     * @return Hardware ID type.
     */
    public static String getType(Context context) {
        get(context); // first, set it if it doesn't exist
        // After get(), a type is normally stored, because every path in get() calls getHardwareId.
        return SharedPreferencesUtilities.getString(context, PREF_HARDWARE_ID_TYPE, "unknown");
    }

    /**
     * Removes old device IDs from previous versions and resets the cached id.
     */
    public static void clearOldIds(Context context) {
        SharedPreferencesUtilities.remove(context, PREF_REALLY_OLD_DEVICE_ID);
        SharedPreferencesUtilities.remove(context, PREF_USER_ID);
        SharedPreferencesUtilities.remove(context, PREF_DEVICE_ID);
        Log.d(TAG, "cleared old ids");
        // pref_hardware_id is kept, so the next get() returns the already stored hardware id
        // instead of building a new one.
        UID = null;
    }

    private static void set(Context context, String hardwareId, String type) {
        SharedPreferencesUtilities.putString(context, PREF_HARDWARE_ID, hardwareId);
        SharedPreferencesUtilities.putString(context, PREF_HARDWARE_ID_TYPE, type);
    }

    /**
     * This method returns an unique device hardware id.
     * If none is available it will generate one.
     *
     * @param context {@link Context}.
     * @return Hardware ID and type.
     */
    private static HardwareIdInfo build(Context context) {
        //Try to use the ANDROID_ID
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        UUID uuid = null;
        String type = null;

        // Sources are tried in order: ANDROID_ID, then the build serial, then a random UUID. Each
        // valid source is hashed with UUID.nameUUIDFromBytes, so the same input always gives the
        // same 36-character UUID string.
        try {
            if (!TextUtils.isEmpty(androidId)) {
                // Validity is checked on the raw source value, not on the derived UUID.
                if (isHardwareIdValid(androidId)) {
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                    type = "AndroidId";
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // if this ever happens, we need to make another id from another source.
        }

        //Try to use build serial instead.
        String buildSerial = DeviceInfo.getBuildSerial(context);

        try {
            // The build serial is consulted only when ANDROID_ID was empty, rejected or not
            // encodable.
            if (uuid == null) {
                if (!TextUtils.isEmpty(buildSerial)) {
                    if (isHardwareIdValid(buildSerial)) {
                        uuid = UUID.nameUUIDFromBytes(buildSerial.getBytes("utf8"));
                        type = "BuildSerial";
                    }
                }
            }
        } catch (UnsupportedEncodingException ex) {
            // if this ever happens return a random UUID regardless
        }

        //when everything else fails
        if (uuid == null) {
            // A random UUID cannot be reproduced, so it stays stable only because getHardwareId
            // persists it.
            uuid = UUID.randomUUID();

            if (!isHardwareIdValid(uuid.toString())) {
                return build(context);
            }
            type = "RandomUuid";
        }

        Log.d(TAG, "Hardware id is: " + uuid.toString());
        return new HardwareIdInfo(uuid.toString(), type);
    }

    private static boolean isHardwareIdValid(String deviceId) {
        //check if the id is 40 char 0'ed with anything around
        Pattern pattern = Pattern.compile("(^[1-9a-zA-Z]{0})[0]{40}(^[1-9a-zA-Z]{0})");
        Matcher matcher = pattern.matcher(deviceId);

        if (matcher.find()) {
            Log.d(TAG, "match for the regex evaluating 40 char 0'ed id");
            return false;
        }
        // check if the id is in the blacklist
        for (String blacklistId : BLACKLISTED_HW_IDS) {
            // Comparison is exact and case-sensitive.
            if (deviceId.equals(blacklistId)) {
                Log.d(TAG, "Generated id is in the blacklist");
                return false;
            }
        }
        return true;
    }

    private static class HardwareIdInfo {
        public String hardwareId;
        public String type;

        public HardwareIdInfo(String hardwareId, String type) {
            this.hardwareId = hardwareId;
            this.type = type;
        }
    }
}
