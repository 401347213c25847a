/*
 * Opens the settings database with the app's version code as its schema version, so a higher
 * version code makes SQLiteOpenHelper run onUpgrade. onCreate lays down the Settings tables first,
 * then hands the same handle to an optional CustomInitialization. That hook is the only thing
 * onUpgrade calls. The other methods check for a table, drop one table or drop every table on a
 * handle the caller supplies. They report the outcome as a boolean and log SQLite errors instead
 * of throwing.
 */
package com.brarilia.common.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.brarilia.common.utils.PackageUtilities;

import java.util.ArrayList;

public class MobileSecurityDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = MobileSecurityDatabaseHelper.class.getSimpleName();

    /**
     * May be null, in which case onCreate only runs Settings.init and onUpgrade does nothing.
     */
    private CustomInitialization mCustomInit;

    public MobileSecurityDatabaseHelper(Context context, String databaseName, CustomInitialization customInit) {
        this(context, databaseName, null, PackageUtilities.getVersionCode(context), customInit);
    }

    public MobileSecurityDatabaseHelper(Context context, String databaseName,
                                        SQLiteDatabase.CursorFactory cursorFactory,
                                        int versionCode,
                                        CustomInitialization customInit) {

        super(context, databaseName, cursorFactory, versionCode);
        mCustomInit = customInit;

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs first, so the custom hook works on a database that already has the Settings tables.
        Settings.init(db);
        if (mCustomInit != null) {
            mCustomInit.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The Settings tables get no upgrade step of their own here.
        if (mCustomInit != null) {
            mCustomInit.onUpgrade(db, oldVersion, newVersion);
        }
    }

    public boolean isTableExists(final String tableName, SQLiteDatabase database) {
        if (tableName == null) {
            return false;
        }

        try {
            // The scalar subquery is NULL when no table matches, and ifnull turns that into ''.
            // The outer query therefore always yields one row, and a missing table gives length 0,
            // hence false.
            final String finalTableName = DatabaseUtils.stringForQuery(database,
                    "select ifnull((SELECT name FROM sqlite_master WHERE type='table' AND name=?), '')",
                    new String[]{tableName});

            return finalTableName != null && finalTableName.length() > 0;
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to check table existance in database", e);
        }

        return false;
    }

    public boolean tryDeleteDatabaseTable(final String tableName, SQLiteDatabase database) {
        try {
            database.execSQL("DROP TABLE IF EXISTS " + tableName);
            // Success is confirmed by checking that the table is gone afterwards, not just by the
            // absence of an exception.
            return !isTableExists(tableName, database);
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to delete table (" + tableName + ") from database", e);
        } catch (SQLException e) {
            Log.e(TAG, "Failed to delete table (" + tableName + ") from database", e);
        }

        return false;
    }

    public boolean tryDeleteAllDatabaseTables(SQLiteDatabase database) {
        boolean deleted = true;
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);

            if (cursor != null && cursor.moveToFirst()) {
                // Names are collected before any drop, so the cursor over sqlite_master is not
                // read while the schema changes.
                ArrayList<String> tableNames = new ArrayList<String>();
                do {
                    tableNames.add(cursor.getString(cursor.getColumnIndex("name")));
                } while (cursor.moveToNext());

                for (String tableName : tableNames) {
                    // &= keeps dropping the remaining tables after a failure, while any single
                    // failure makes the result false.
                    deleted &= tryDeleteDatabaseTable(tableName, database);
                }
            } else {
                // A database with no tables reports false rather than true.
                deleted = false;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "Failed to delete all tables in database", e);
            deleted = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return deleted;
    }

    /**
     * Hooks for the host app's own tables. onCreate receives the handle after Settings.init has
     * run; onUpgrade receives the old and new version codes.
     */
    public interface CustomInitialization {

        public void onCreate(SQLiteDatabase database);

        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    }

}
