/*
 * Keeps app settings in one SQLite table, with each setting name stored as its SHA-512 hash and
 * each value as an AES-encrypted blob, behind a process-wide singleton. init builds the singleton
 * and writes 30 rows with random names and values when no key row exists yet. It then copies the
 * rows of an existing MobileSecurityDatabase into this table and deletes that database. Reads and
 * writes all go through getDatabase, which reopens the helper's writable database whenever the
 * cached handle is missing or closed. A stored value that fails to decrypt triggers a local
 * broadcast carrying RESET_APP_MESSAGE.
 */
package com.brarilia.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarilia.common.id.HardwareId;
import com.brarilia.common.security.new_aes.EncryptionProviderAes;
import com.brarilia.common.utils.HashUtility;

import java.util.Random;

public class SecureDB {
    /**
     * Action of the local broadcast that sendResetSignal sends whenever a stored value fails to
     * decrypt.
     */
    public static final String RESET_APP_MESSAGE = "com.brarilia.common.RESET_APP";
    private static final String TAG = SecureDB.class.getSimpleName();

    /**
     * Replaced on every init call and cleared by tryDeleteDatabase and deleteInstance; getInstance
     * throws while it is null.
     */
    private static SecureDB INSTANCE = null;
    private static final String DATABASE_NAME = "MobileSecurity.db";

    private final Context mContext;
    private final EncryptionProviderAes mEncryptionProvider;
    private final MobileSecurityDatabaseHelper mMobileSecurityDatabaseHelper;
    /**
     * Set lazily by getDatabase and replaced there whenever it has been closed.
     */
    private SQLiteDatabase mDatabase;

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton holds no
     * shorter-lived context; no database file is opened until the first getDatabase call.
     */
    private SecureDB(Context context, MobileSecurityDatabaseHelper.CustomInitialization customInitialization) {
        mContext = context.getApplicationContext();
        mMobileSecurityDatabaseHelper = new MobileSecurityDatabaseHelper(mContext, DATABASE_NAME, customInitialization);
        mEncryptionProvider = EncryptionProviderAes.getInstance();
    }

    /*
     * Fills the settings table with random entries
     */
    private void randomize() {
        final int randomSteps = 30;

        // Seeded with the current time, so each fresh database gets a different set of rows.
        Random rand = new Random(System.currentTimeMillis());
        for (int i = 0; i < randomSteps; i++) {
            // The name joins a Gaussian sample, the current milliseconds and a trailing i;
            // writeSetting then hashes it and encrypts the value exactly as it does for a real
            // setting.
            String setting = String.valueOf(rand.nextGaussian())
                + String.valueOf(System.currentTimeMillis()) + "i";
            String value = String.valueOf(rand.nextGaussian()); // random
            this.writeSetting(setting, value, Settings.TABLE_DEFINITION);
        }
    }

    /*
     * Copies the settings of an existing MobileSecurityDatabase into this database, then deletes the old one
     */

    private void migrateToAesEncryption(Context context, String salt) {
        // Nothing is read, written or deleted unless the old database already exists.
        boolean mobileSecurityDB = MobileSecurityDatabase.exists(context);

        Log.i(TAG, "MobileSecurityDatabase.exists " + mobileSecurityDB);

        if (mobileSecurityDB) {
            MobileSecurityDatabase.init(context, salt, new MobileSecurityDatabaseHelper.CustomInitialization() {
                @Override
                public void onCreate(SQLiteDatabase sqLiteDatabase) {

                }

                @Override
                public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

                }
            });

            // Reads every column of every row and takes column 0 as the name and column 1 as the
            // encrypted value, so it depends on that column order.
            Cursor c = MobileSecurityDatabase.getInstance().getDatabase()
                .query(Settings.TABLE_NAME, null, null, null, null,
                    null, null);
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String settingName = c.getString(0);
                    String encryptedValue = c.getString(1);
                    // The old store decrypts using the row's name, and a null result is kept as an
                    // empty string so the row is still carried over.
                    String settingValue = MobileSecurityDatabase.getInstance()
                        .getDecryptedValue(settingName, encryptedValue);
                    if (settingValue == null) {
                        settingValue = "";
                    }
                    try {
                        // writeSetting hashes the name it receives, so the new key is the SHA-512
                        // of whatever name the old table held.
                        writeSetting(settingName, settingValue,
                            Settings.TABLE_DEFINITION);
                    } catch (SQLiteConstraintException e) {
                        // A constraint failure skips only this row, and the loop goes on with the
                        // next one.
                        Log.e(TAG, "settingName " + settingName + " settingsValue " + settingValue, e);
                    }
                    c.moveToNext();
                }
            }
            c.close();
            // The old database is deleted only after the cursor is closed and every row has been
            // tried.
            MobileSecurityDatabase.deleteDatabase(context);
        }
    }

    /**
     * Must run before getInstance. readKey returns null only when no key row exists, which marks a
     * fresh database, so random rows are added only then; migration runs on every call.
     */
    public static void init(Context context, String salt, MobileSecurityDatabaseHelper.CustomInitialization customInitialization) throws IllegalStateException {
        Log.d(TAG, "init");

        INSTANCE = new SecureDB(context, customInitialization);

        if (INSTANCE.readKey() == null) {
            INSTANCE.randomize();
        }
        INSTANCE.migrateToAesEncryption(context, salt);
    }

    public static boolean isInitialized() {
        return INSTANCE != null;
    }

    /**
     * Uses the salt that HardwareId derives for this device in the migration step.
     */
    public static void init(Context context, MobileSecurityDatabaseHelper.CustomInitialization customInitialization) throws IllegalStateException {
        init(context, HardwareId.getSalt(context), customInitialization);
    }

    /**
     * Throws instead of returning null when init has not run, so callers cannot silently get a
     * missing instance.
     */
    public static synchronized SecureDB getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException("database must be first be initialized by calling 'init'");
        }

        return INSTANCE;
    }

    /**
     * Reads mDatabase directly; init's readKey call already went through getDatabase, so after
     * init it is set.
     */
    public synchronized boolean isOpen() {
        return mDatabase.isOpen();
    }

    /**
     * Inserts one row exactly as given, with no hashing or encryption; being static, it works on
     * any open database, including one handed to a helper callback.
     */
    public static void createColumn(SQLiteDatabase db,
                                    ITableDefinition tableDefinition, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(tableDefinition.getSettingLabel(), key);
        values.put(tableDefinition.getValueLabel(), value);

        db.insert(tableDefinition.getName(), null, values);
    }

    /**
     * Same as the String overload but stores the value as a blob.
     */
    public static void createColumn(SQLiteDatabase db,
                                    ITableDefinition tableDefinition, String key, byte[] value) {
        ContentValues values = new ContentValues();
        values.put(tableDefinition.getSettingLabel(), key);
        values.put(tableDefinition.getValueLabel(), value);

        db.insert(tableDefinition.getName(), null, values);
    }

    /**
     * Closes through the helper only; a later getDatabase call on the same instance reopens the
     * database.
     */
    public static synchronized void closeDatabase() {
        if (INSTANCE != null) {
            Log.d(TAG, "closing database on shutdown");
            INSTANCE.closeDatabaseHelper();
        }
    }

    /**
     * A null result means the ciphertext could not be decrypted; it is returned to the caller and
     * also triggers the reset broadcast.
     */
    public String getDecryptedValue(String value) {
        String result = mEncryptionProvider.decrypt(value);
        if (result == null) {
            sendResetSignal();
        }
        return result;
    }

    public String getEncryptedStringValue(String value) {
        return mEncryptionProvider.encryptToString(value);
    }

    /**
     * A failed encryption yields an empty array instead of null.
     */
    public byte[] getEncryptedValue(String value) {
        byte[] result = mEncryptionProvider.encrypt(value);
        return result == null ? new byte[0] : result;
    }

    @Override
    protected void finalize() throws Throwable {
        if (mDatabase != null) {
            mDatabase.close();
        }
        super.finalize();
    }

    public SQLiteDatabase getDatabase() {
        // Covers both the first call and any call after closeDatabase has closed the handle.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mMobileSecurityDatabaseHelper.getWritableDatabase();
        }
        return mDatabase;
    }

    /**
     * Only text equal to "true", ignoring case, counts as true. Any other stored text, such as "1"
     * or "yes", reads as false. A value that fails to decrypt reads as defaultValue.
     */
    public boolean readBooleanSetting(String key,
                                      ITableDefinition tableDefinition, boolean defaultValue) {
        // A missing row returns String.valueOf(defaultValue); for example, default false gives
        // "false", which compares back to false.
        String value = readSetting(key, tableDefinition, String.valueOf(defaultValue));
        return value == null ? defaultValue : value.equalsIgnoreCase(String.valueOf(true));
    }

    /**
     * Returns defaultValue when tableDefinition is null, the row is missing, the blob has seven
     * bytes or fewer, or a SQLiteException is caught. It returns null only when decryption fails,
     * after sending the reset broadcast.
     */
    public String readSetting(String key, ITableDefinition tableDefinition,
                              String defaultValue) {
        String ret = defaultValue;

        if (tableDefinition == null) {
            return ret;
        }

        // Rows are keyed by the SHA-512 of the name, the same hashing writeSetting applies, so
        // plain names are never stored.
        key = HashUtility.sha512(key);

        byte[] encryptedValue;
        Cursor c = null;
        try {
            c = getDatabase()
                .query(tableDefinition.getName(),
                    new String[]{tableDefinition.getSettingLabel(),
                        tableDefinition.getValueLabel()},
                    tableDefinition.getSettingLabel() + "='" + key
                        + "'", null, null, null, null);

            if (c != null && c.moveToFirst()) {
                encryptedValue = c.getBlob(
                    c.getColumnIndex(tableDefinition.getValueLabel()));
                // Blobs of seven bytes or fewer are treated as absent and leave the default in
                // place.
                if (encryptedValue != null && encryptedValue.length > 7) {
                    ret = mEncryptionProvider.decrypt(encryptedValue);
                    if (ret == null) {
                        sendResetSignal();
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to read settings", e);
        }

        // Closed after the catch, so the cursor is released whether or not the query threw.
        if (c != null) {
            c.close();
        }

        return ret;
    }

    /**
     * Returns the stored key bytes without decrypting them, or null when the row is missing or the
     * query fails; init treats null as a fresh database.
     */
    public byte[] readKey() {
        // The key row's name is hashed the same way as every other setting name.
        String hashedKey = HashUtility.sha512(Settings.SETTINGS_KEYS);
        byte[] encryptedValue = null;
        Cursor c = null;
        try {
            c = getDatabase().query(Settings.TABLE_NAME, new String[]{Settings.SETTINGS_NAME, Settings.SETTINGS_VALUE},
                Settings.SETTINGS_NAME + "='" + hashedKey + "'", null, null, null, null);

            if (c != null && c.moveToFirst()) {
                encryptedValue = c.getBlob(
                    c.getColumnIndex(Settings.SETTINGS_VALUE));
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to read settings", e);
        }
        if (c != null) {
            c.close();
        }
        return encryptedValue;
    }

    /**
     * Stores "true" or "false", the text that readBooleanSetting reads back.
     */
    public int writeSetting(String key, boolean value, ITableDefinition definition) {
        return writeSetting(key, String.valueOf(value), definition);
    }

    /**
     * Throws IllegalArgumentException for a null key or table definition. It returns the number of
     * updated rows, or 1 after a successful insert, or 0 when the insert fails or a
     * SQLiteException is caught.
     */
    public int writeSetting(String key, String value,
                            ITableDefinition tableDefinition) {
        if (key == null || tableDefinition == null) {
            throw new IllegalArgumentException();
        }

        int result = 0;

        String realKey = HashUtility.sha512(key);

        ContentValues contentValues = new ContentValues();
        contentValues.put(tableDefinition.getSettingLabel(), realKey);
        byte[] encryptedValue = mEncryptionProvider.encrypt(value);
        contentValues
            .put(tableDefinition.getValueLabel(), encryptedValue);

        try {
            // Updates first and inserts only when no row matched, so repeated writes of one key
            // through this method keep a single row.
            result = getDatabase().update(tableDefinition.getName(),
                contentValues, tableDefinition.getSettingLabel() + "=?",
                new String[]{realKey});

            if (result == 0) {
                if (getDatabase().insert(tableDefinition.getName(), null,
                    contentValues) != -1) {
                    result = 1;
                }
            }

        } catch (SQLiteException e) {
            Log.e(TAG, "failed to write setting", e);
        }
        return result;
    }

    /**
     * Uses the same update-then-insert steps as writeSetting, but stores the given bytes as they
     * are, without encryption, under the hashed key-row name.
     */
    public int writeKey(byte[] value) {
        String hashedKey = HashUtility.sha512(Settings.SETTINGS_KEYS);

        int result = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put(Settings.SETTINGS_NAME, hashedKey);
        contentValues.put(Settings.SETTINGS_VALUE, value);

        try {
            result = getDatabase().update(Settings.TABLE_NAME,
                contentValues, Settings.SETTINGS_NAME + "=?",
                new String[]{hashedKey});

            if (result == 0) {
                if (getDatabase().insert(Settings.TABLE_NAME, null,
                    contentValues) != -1) {
                    result = 1;
                }
            }

        } catch (SQLiteException e) {
            Log.e(TAG, "failed to write setting", e);
        }
        return result;
    }

    public boolean isDatabaseTableExists(String tableName) {
        return mMobileSecurityDatabaseHelper.isTableExists(tableName, getDatabase());
    }

    public boolean tryDeleteAllDatabaseTables() {
        return mMobileSecurityDatabaseHelper.tryDeleteAllDatabaseTables(getDatabase());
    }

    public boolean tryDeleteDatabaseTable(String tableName) {
        return mMobileSecurityDatabaseHelper.tryDeleteDatabaseTable(tableName, getDatabase());
    }

    public boolean tryDeleteDatabase() {
        boolean result = mContext.deleteDatabase(DATABASE_NAME);
        if (result) {
            // Closing through the helper opens nothing, so the deleted file is not made again.
            closeDatabaseHelper();
            // Cleared after a successful delete, so getInstance throws until init runs again.
            INSTANCE = null;
        }
        return result;
    }

    /**
     * Closes the current instance's helper, if any, then clears the singleton either way.
     */
    public static void deleteInstance() {
        if (INSTANCE != null) {
            SecureDB.closeDatabase();
        }
        INSTANCE = null;
    }

    private void closeDatabaseHelper() {
        mMobileSecurityDatabaseHelper.close();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it inside this app
     * process get it.
     */
    private void sendResetSignal() {
        Intent intent = new Intent(RESET_APP_MESSAGE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
