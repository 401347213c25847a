/*
 * Defines the settings table's schema and the setting names in use, and offers static helpers that
 * read and write it. Each generic helper goes to SecureDB once it is initialized and otherwise to
 * MobileSecurityDatabase, using the same TABLE_DEFINITION either way. The key-blob helpers use
 * SecureDB only. The typed accessors wrap the generic string read and write, and licenses are
 * stored as one Gson-serialized JSON string.
 */
package com.brarilia.common.database;

import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.brarilia.common.licensing.models.restful.License;
import com.brarilia.common.licensing.models.restful.LicenseArray;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Settings {

    public static final String SETTINGS_DEVICE_ADMIN_VERSION = "settingDeviceAdminVersion";
    public static final String SETTINGS_GCM_ID = "settingGCMId";
    /**
     * Column names, also used directly by SecureDB.readKey and writeKey.
     */
    protected static final String SETTINGS_NAME = "settingName";
    protected static final String SETTINGS_VALUE = "settingValue";
    public static final String SETTINGS_GCM_SENDER_ID = "gcm_sender_id";
    public static final String SETTINGS_USER_PROFILE = "settingUserProfile";
    public static final String SETTINGS_REGISTERED_PATH = "settingRegisteredPath";
    public static final String SETTINGS_LICENSES = "settingLicenses";
    public static final String SETTINGS_KEYS = "settingKeys";
    public static final String SETTINGS_REGISTERED_SERVER_DEVICE_ID = "settingRegisteredServerDeviceId";

    protected static final String TABLE_NAME = "settings";
    /**
     * Names are text and values blobs, both not null; the name column has no uniqueness
     * constraint, so one row per name depends on the update-then-insert writes.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_NAME + " (" + SETTINGS_NAME
        + " text not null, " + SETTINGS_VALUE + " blob not null" + ");";
    /**
     * Lets SecureDB and MobileSecurityDatabase reach this table by its name and its two column
     * labels.
     */
    protected static final ITableDefinition TABLE_DEFINITION = new ITableDefinition() {
        @Override
        public String getValueLabel() {
            return SETTINGS_VALUE;
        }

        @Override
        public String getSettingLabel() {
            return SETTINGS_NAME;
        }

        @Override
        public String getName() {
            return TABLE_NAME;
        }

    };

    /**
     * Any RuntimeException thrown during the check yields false instead of propagating.
     */
    public static boolean isAvailable() {
        boolean ret = false;
        try {
            if (SecureDB.isInitialized()) {
                ret = SecureDB.getInstance().isOpen();
            } else {
                ret = MobileSecurityDatabase.getInstance().isOpen();
            }
        } catch (RuntimeException e) {
            ret = false;
        }
        return ret;
    }

    /**
     * Returns the row count reported by whichever store handled the write.
     */
    public static int writeSetting(String name, String value) {
        if (SecureDB.isInitialized()) {
            return SecureDB.getInstance().
                writeSetting(name, value, TABLE_DEFINITION);
        } else {
            return MobileSecurityDatabase.getInstance().
                writeSetting(name, value, TABLE_DEFINITION);
        }
    }

    public static String readSetting(String name, String defaultValue) {
        if (SecureDB.isInitialized()) {
            return SecureDB.getInstance().
                readSetting(name, TABLE_DEFINITION, defaultValue);
        } else {
            return MobileSecurityDatabase.getInstance().
                readSetting(name, TABLE_DEFINITION, defaultValue);
        }
    }

    /**
     * Works only with SecureDB, whose getInstance throws if init has not run.
     */
    public static byte[] readKey() {
        return SecureDB.getInstance().readKey();
    }

    public static void writeKey(byte[] value) {
        SecureDB.getInstance().writeKey(value);
    }

    public static String readDeviceId() {
        return readSetting(SETTINGS_REGISTERED_SERVER_DEVICE_ID, "");
    }

    public static void saveDeviceId(String deviceId) {
        writeSetting(SETTINGS_REGISTERED_SERVER_DEVICE_ID, deviceId);
    }

    public static String readDeviceAdminVersion() {
        // Falls back to "1" when no version has been stored.
        return readSetting(SETTINGS_DEVICE_ADMIN_VERSION, "1");
    }

    public static void writeDeviceAdminVersion(String version) {
        writeSetting(SETTINGS_DEVICE_ADMIN_VERSION, version);
    }

    public static String getGcmSenderId() {
        return readSetting(SETTINGS_GCM_SENDER_ID, "");
    }

    public static void setGcmSenderId(String senderId) {
        writeSetting(SETTINGS_GCM_SENDER_ID, senderId);
    }

    public static String readGCMId() {
        return readSetting(SETTINGS_GCM_ID, "");
    }

    public static void writeGCMId(String gcmId) {
        writeSetting(SETTINGS_GCM_ID, gcmId);
    }

    public static void saveUserProfile(String profile) {
        writeSetting(SETTINGS_USER_PROFILE, profile);
    }

    public static String readUserProfile() {
        return readSetting(SETTINGS_USER_PROFILE, "");
    }

    /**
     * The whole list is replaced by a single JSON string under one setting name.
     */
    public static void saveLicenses(List<License> licenses) {
        LicenseArray licenseArray = new LicenseArray();
        licenseArray.setLicenses(licenses);
        writeSetting(SETTINGS_LICENSES, new Gson().toJson(licenseArray));
    }

    public static List<License> readLicenses() {
        List<License> licenses = new ArrayList<>();
        String licensesStr = readSetting(SETTINGS_LICENSES, "");
        // TextUtils.isEmpty also catches the null that a failed SecureDB decryption returns, so
        // that case also gives an empty list.
        if (!TextUtils.isEmpty(licensesStr)) {
            LicenseArray array = new Gson().fromJson(licensesStr, LicenseArray.class);
            licenses = array.getLicenses();
        }
        return licenses;
    }

    /**
     * Deletes every row but keeps the table; when SecureDB is active this also removes the key
     * row, which lives in the same table.
     */
    public static void deleteTable() {
        if (SecureDB.isInitialized()) {
            SQLiteDatabase database = SecureDB.getInstance().getDatabase();
            database.delete(TABLE_NAME, null, null);
        } else {
            MobileSecurityDatabase.getInstance().getDatabase().delete(TABLE_NAME, null, null);
        }
    }

    /**
     * CREATE_TABLE has no IF NOT EXISTS, so running this on a database that already has the table
     * throws.
     */
    public static void init(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }
}
