/*
 * Opens the app's SQLite file through the application context and creates one table that holds
 * network names, one row per name.
 */
package com.brarilia.vpn.wifimanagement

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.brarilia.vpn.BrariliaVPNApplication

/**
 * The Wi-Fi management database: the list of networks the user trusts, served by WifiDatabaseProvider.
 */
class WifiManagementDbHelper :
    SQLiteOpenHelper(BrariliaVPNApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION) {

    companion object {
        const val DATABASE_NAME = "wifi_management.db"
        const val DATABASE_VERSION = 1
    }

    object WifiManagementListTable {
        const val tableName = "wifi_list"
        const val COLUMN_SSID = "ssid"
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The _id column is the row id that cursor adapters need. UNIQUE on the name rejects a
        // second row with the same name.
        db.execSQL("CREATE TABLE ${WifiManagementListTable.tableName} (_id INTEGER PRIMARY KEY AUTOINCREMENT, ${WifiManagementListTable.COLUMN_SSID} TEXT UNIQUE)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Any version change drops the table, so every stored name is lost before the empty table
        // is recreated.
        db.execSQL("DROP TABLE IF EXISTS ${WifiManagementListTable.tableName}")
        onCreate(db)
    }
}
