/*
 * Keeps one process-wide handle to an encrypted key/value settings store in SQLite. init builds
 * the open helper, re-initializes EncryptionProvider with the salt as its device ID, and then
 * loads the seed. Loading the seed itself goes through getInstance, so INSTANCE must be set first.
 * Each value is encrypted with its setting name as initKey, except SETTINGS_REGISTERED_PATH, which
 * holds the plain seed. A value that fails to decrypt sends a local RESET_APP_MESSAGE broadcast.
 */
package com.brarilia.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.brarilia.common.id.HardwareId;

public class MobileSecurityDatabase {

    private static final String TAG = MobileSecurityDatabase.class.getSimpleName();

    public static final String RESET_APP_MESSAGE = "com.brarilia.common.RESET_APP";

    private static final String DATABASE_NAME = "MobileSecurityDb";

    private final Context mContext;

    /**
     * Cleared by tryDeleteDatabase and deleteInstance; getInstance throws until init runs again.
     */
    private static MobileSecurityDatabase INSTANCE = null;

    private final EncryptionProvider mEncryptionProvider;

    private final MobileSecurityDatabaseHelper mMobileSecurityDatabaseHelper;

    /**
     * Opened lazily by getDatabase, and reopened there once it has been closed.
     */
    private SQLiteDatabase mDatabase;

    private MobileSecurityDatabase(Context context, String salt, MobileSecurityDatabaseHelper.CustomInitialization customInit) {
        // Keeps the application context, so the singleton does not hold on to a shorter-lived
        // component passed in by the caller.
        mContext = context.getApplicationContext();
        mMobileSecurityDatabaseHelper = new MobileSecurityDatabaseHelper(mContext, DATABASE_NAME, customInit);
        // Replaces the EncryptionProvider singleton, so every later encrypt and decrypt in the
        // process uses this salt.
        mEncryptionProvider = EncryptionProvider.init(salt);
    }

    /**
     * Initializes the database manager singleton.
     */
    public static void init(Context context, String salt, MobileSecurityDatabaseHelper.CustomInitialization customInitialization) {
        Log.d(TAG, "init");
        // Assigned before initSeed, which reads and may write the seed through getInstance;
        // swapping these two lines would make getInstance throw.
        INSTANCE = new MobileSecurityDatabase(context, salt, customInitialization);
        EncryptionProvider.initSeed();
    }

    public static void init(Context context, MobileSecurityDatabaseHelper.CustomInitialization customInitialization) {
        init(context, HardwareId.getSalt(context), customInitialization);
    }

    public static synchronized MobileSecurityDatabase getInstance() {
        if (INSTANCE == null) {
            throw new RuntimeException("database must be first be initialized by calling 'init'");
        }

        return INSTANCE;
    }

    /**
     * Reports only the state of the handle last returned by getDatabase.
     */
    public synchronized boolean isOpen() {
        return mDatabase.isOpen();
    }

    public static void createColumn(SQLiteDatabase sqLiteDatabase, ITableDefinition tableDefinition, String key, String value) {
        createColumn(sqLiteDatabase, tableDefinition, key, value, true);
    }

    /**
     * Works on the handle it is given rather than calling getDatabase, and inserts without a prior
     * update, unlike writeSetting. With toEncrypt true, the EncryptionProvider singleton encrypts
     * the value with the key as initKey, so that singleton must already be initialized.
     */
    public static void createColumn(SQLiteDatabase sqLiteDatabase, ITableDefinition tableDefinition, String key, String value, boolean toEncrypt) {
        String encryptedValue;
        if (toEncrypt) {
            encryptedValue = EncryptionProvider.getInstance().encrypt(value, key);
        } else {
            encryptedValue = value;
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put(tableDefinition.getSettingLabel(), key);
        contentValues.put(tableDefinition.getValueLabel(), encryptedValue);

        sqLiteDatabase.insert(tableDefinition.getName(), null, contentValues);
    }

    /**
     * Closes through the helper but keeps INSTANCE; a later getDatabase sees the closed handle and
     * reopens it.
     */
    public static synchronized void closeDatabase() {
        if (INSTANCE != null) {
            Log.d(TAG, "closing database on shutdown");
            INSTANCE.closeDatabaseHelper();
        }
    }

    public String getEncryptedValue(String key, String value) {
        return mEncryptionProvider.encrypt(value, key);
    }

    /**
     * decrypt also returns null for an empty or null value, so such input triggers the reset
     * broadcast as well.
     */
    public String getDecryptedValue(String key, String value) {
        String decryptedValue = mEncryptionProvider.decrypt(value, key);
        if(decryptedValue == null) {
            sendResetSignal();
        }

        return decryptedValue;
    }

    @Override
    protected void finalize() throws Throwable {

        if (mDatabase != null) {
            mDatabase.close();
        }

        super.finalize();
    }

    /**
     * The first open runs the helper's onCreate when the file is new, or its onUpgrade when the
     * version code has risen.
     */
    public SQLiteDatabase getDatabase() {
        if(mDatabase != null && mDatabase.isOpen()) {
            return mDatabase;
        }
        mDatabase = mMobileSecurityDatabaseHelper.getWritableDatabase();
        return mDatabase;
    }

    public boolean readBooleanSetting(final String settingName,
                                      final ITableDefinition tableDefinition,
                                      final boolean defaultValue) {

        // Matches "true" case-insensitively: a stored "TRUE" gives true, and any other text gives
        // false. The default string is never null, so readSetting always returns a non-null
        // receiver here.
        return readSetting(settingName, tableDefinition, String.valueOf(defaultValue))
            .equalsIgnoreCase(String.valueOf(true));
    }

    public String readSetting(final String settingName,
                              final ITableDefinition tableDefinition,
                              final String defaultValue) {

        if (tableDefinition == null) {
            return defaultValue;
        }

        Cursor cursor = null;
        // Starts as the default, so a missing row or a caught database error returns that default.
        String readEncrypted = defaultValue;
        try {
            cursor = getDatabase().query(tableDefinition.getName(),
                new String[]{tableDefinition.getSettingLabel(), tableDefinition.getValueLabel()},
                tableDefinition.getSettingLabel() + "=?", new String[]{String.valueOf(settingName)},
                null, null, null);

            // If a name occurs more than once, only the first matching row is used.
            if (cursor != null && cursor.moveToFirst()) {
                readEncrypted = cursor.getString(cursor.getColumnIndex(tableDefinition.getValueLabel()));
                // the registered path setting is stored unencrypted
                if (!Settings.SETTINGS_REGISTERED_PATH.equals(settingName) && readEncrypted != null) {
                    readEncrypted = EncryptionProvider.getInstance().decrypt(readEncrypted, settingName);
                    // A failed decrypt sends the reset signal, and the final null check then falls
                    // back to the default.
                    if (readEncrypted == null) {
                        sendResetSignal();
                    }
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to read settings", e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to read settings", e);
        }

        // Closed after the try, so the cursor is released both on success and after a caught
        // exception.
        if (cursor != null) {
            cursor.close();
        }

        return readEncrypted != null ? readEncrypted : defaultValue;
    }

    public int writeSetting(final String settingName,
                            final boolean settingValue,
                            final ITableDefinition tableDefinition) {

        // Stores the boolean as "true" or "false", which readBooleanSetting matches
        // case-insensitively.
        return writeSetting(settingName, String.valueOf(settingValue), tableDefinition);
    }

    public int writeSetting(final String settingName,
                            final String settingValue,
                            final ITableDefinition tableDefinition) {

        // Both are needed for the row and the where clause. A null value is allowed and is
        // encrypted as an empty string.
        if (settingName == null || tableDefinition == null) {
            throw new IllegalArgumentException();
        }

        int updated = 0;

        ContentValues contentValues = new ContentValues();
        contentValues.put(tableDefinition.getSettingLabel(), settingName);
        contentValues.put(tableDefinition.getValueLabel(),
            EncryptionProvider.getInstance().encrypt(settingValue, settingName));

        try {
            updated = getDatabase().update(tableDefinition.getName(), contentValues,
                tableDefinition.getSettingLabel() + "=?", new String[]{settingName});

            // When no existing row matched, the value is inserted instead and a successful insert
            // counts as one row. For example, the first write of a name updates 0 rows, inserts,
            // and returns 1; a rewrite updates the existing row and returns 1 without inserting.
            if (updated == 0) {
                long inserted = getDatabase().insert(tableDefinition.getName(), null, contentValues);
                if(inserted != -1) {
                    updated = 1;
                }
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "failed to write setting", e);
        }

        // 0 means the update matched nothing and the insert failed, or a database error was
        // logged.
        return updated;
    }

    public boolean isDatabaseTableExists(final String tableName) {
        return mMobileSecurityDatabaseHelper.isTableExists(tableName, getDatabase());
    }

    public boolean tryDeleteAllDatabaseTables() {
        return mMobileSecurityDatabaseHelper.tryDeleteAllDatabaseTables(getDatabase());
    }

    public boolean tryDeleteDatabaseTable(final String tableName) {
        return mMobileSecurityDatabaseHelper.tryDeleteDatabaseTable(tableName, getDatabase());
    }

    public boolean tryDeleteDatabase() {
        // Deletes the file by name directly, without going through the helper.
        if (mContext.deleteDatabase(DATABASE_NAME)) {
            // Closing through the helper opens nothing, so the deleted file is not made again.
            closeDatabaseHelper();
            // Later getInstance calls throw until init runs again; EncryptionProvider keeps its
            // current instance.
            INSTANCE = null;
            return true;
        } else {
            return false;
        }
    }

    public static void deleteInstance() {
        if (INSTANCE != null) {
            MobileSecurityDatabase.closeDatabase();
        }
        INSTANCE = null;
    }

    private void closeDatabaseHelper() {
        mMobileSecurityDatabaseHelper.close();
    }

    /**
     * LocalBroadcastManager delivers the intent only to receivers for RESET_APP_MESSAGE registered
     * in this process.
     */
    private void sendResetSignal() {
        Intent intent = new Intent(RESET_APP_MESSAGE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * Checks for the file without needing an instance, so it works before init.
     */
    public static boolean exists(Context context) {
        return context.getDatabasePath(DATABASE_NAME).exists();
    }

    /**
     * Unlike tryDeleteDatabase, leaves INSTANCE and any open helper as they are.
     */
    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }
}
