/*
 * Serves one SQLite table through a content provider, addressed either by a whole-table URI or by
 * a table URI ending in a numeric row id. The UriMatcher is filled in onCreate, and each operation
 * uses its match code to pick the table. For a single-row URI, each operation also adds an _id
 * condition. Writes go through a lazily built database helper. After a write, observers of both
 * the given URI and the table's content URI are notified, and query registers its cursor for those
 * notifications.
 */
package com.brarilia.vpn.wifimanagement

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteQueryBuilder
import android.net.Uri
import android.text.TextUtils
import android.util.Log

class WifiDatabaseProvider : ContentProvider() {

    val TAG = "WifiDatabaseProvider"

    /**
     * Used by delete as the where clause when no selection is given; "1" is true for every row, so
     * the whole table is deleted.
     */
    val DEFAULT_VALUE_STRING = "1"

    companion object {
        var AUTHORITY = "com.brarilia.vpn.wifimanagement"
        var URI_CONTENT_PREFIX = "content://"
        var idCounter = 0

        val WIFI_URI = Uri.parse("/${WifiManagementDbHelper.WifiManagementListTable.tableName}")

        /**
         * Synchronized so that concurrent callers never receive the same number; the first call
         * returns 1.
         */
        @Synchronized
        fun nextId(): Int {
            return ++idCounter
        }

        fun getContentUri(): Uri {
            return Uri.parse("$URI_CONTENT_PREFIX$AUTHORITY${WIFI_URI}")
        }
    }

    val ALL_WIFIS = 1
    val SINGLE_WIFI = 2

    /**
     * Starts with NO_MATCH, so any URI not registered in onCreate matches neither code, and
     * getTableNameFromUri returns null for it.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)

    override fun onCreate(): Boolean {
        uriMatcher.addURI(AUTHORITY, WifiManagementDbHelper.WifiManagementListTable.tableName, ALL_WIFIS)
        // The # wildcard matches only a numeric segment, so pathSegments[1], which the single-row
        // branches read, is always the row id.
        uriMatcher.addURI(AUTHORITY, "${WifiManagementDbHelper.WifiManagementListTable.tableName}/#", SINGLE_WIFI)
        return true
    }

    /**
     * Returns the table's content URI for any matched URI, so a change to a single row also
     * reaches observers of the whole table; for an unmatched URI the list is empty.
     */
    private fun getAssociatedViewUris(uri: Uri?): ArrayList<Uri> {
        val uris = ArrayList<Uri>()
        val match = uriMatcher.match(uri)

        if (match == ALL_WIFIS || match == SINGLE_WIFI) {
            uris.add(getContentUri())
        }
        return uris
    }

    private fun getTableNameFromUri(uri: Uri?): String? {
        val match = uriMatcher.match(uri)

        return if (match == ALL_WIFIS || match == SINGLE_WIFI) {
            WifiManagementDbHelper.WifiManagementListTable.tableName
        } else {
            null
        }
    }

    fun sendNotification(uri: Uri?) {
        context?.contentResolver?.notifyChange(uri, null)
    }

    override fun delete(uri: Uri?, selection: String?, selectionArgs: Array<String>?): Int {
        val database = mLocalDatabase.writableDatabase
        var selectionCopy = selection

        if (uriMatcher.match(uri) == SINGLE_WIFI) {
            // For example, tableName/7 with selection "ssid=?" becomes "_id=7 AND (ssid=?)"; the
            // parentheses keep an OR inside the caller's selection from widening past the id.
            selectionCopy = "_id=${uri?.pathSegments?.get(1)}${
            if (!TextUtils.isEmpty(selectionCopy)) " AND ($selectionCopy)" else ""
            }"
        }

        val countDeleted = database.delete(
            getTableNameFromUri(uri),
            selectionCopy ?: DEFAULT_VALUE_STRING,
            selectionArgs
        )

        sendNotification(uri)

        getAssociatedViewUris(uri).forEach { sendNotification(it) }

        return countDeleted
    }

    override fun getType(uri: Uri?): String? {
        when (uriMatcher.match(uri)) {
            ALL_WIFIS -> return "vnd.android.cursor.dir/vnd.${AUTHORITY}.${WifiManagementDbHelper.WifiManagementListTable.tableName}"
            SINGLE_WIFI -> return "vnd.android.cursor.item/vnd.${AUTHORITY}.${WifiManagementDbHelper.WifiManagementListTable.tableName}"
            else -> throw IllegalArgumentException("Unsupported URI: $uri")
        }
    }

    override fun insert(uri: Uri?, values: ContentValues?): Uri? {
        val database = mLocalDatabase.writableDatabase
        val insertResultId =
            database.insert(getTableNameFromUri(uri), null, values)

        // SQLiteDatabase.insert returns -1 on failure and the new row id otherwise.
        if (insertResultId > -1) { // Insert success
            sendNotification(uri)

            getAssociatedViewUris(uri).forEach { sendNotification(it) }

            val contentUri = when (uriMatcher.match(uri)) {
                ALL_WIFIS, SINGLE_WIFI -> getContentUri()
                else -> null
            }

            return if (contentUri != null) {
                // For example "content://<authority>/<tableName>/42".
                ContentUris.withAppendedId(contentUri, insertResultId)
            } else {
                Log.e(TAG, "ContentUri is null, uri $uri")
                null
            }
        } else {
            Log.e(TAG, "Database Insert failed, uri $uri")
            return null
        }
    }

    override fun query(
        uri: Uri?,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val builder = SQLiteQueryBuilder()

        if (uriMatcher.match(uri) == SINGLE_WIFI) {
            builder.appendWhere("_id=${uri?.pathSegments?.get(1)}")
        }

        builder.tables = getTableNameFromUri(uri)

        val cursor = builder.query(
            mLocalDatabase.readableDatabase,
            projection, selection, selectionArgs,
            null, null, sortOrder
        )

        // The cursor refreshes its observers when insert, update or delete calls notifyChange on
        // this URI.
        cursor?.setNotificationUri(context!!.contentResolver, uri)

        return cursor
    }

    override fun update(
        uri: Uri?,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int {
        val tableName = getTableNameFromUri(uri)
        // An unmatched URI reports zero rows updated and never reaches the database.
        if (tableName == null) {
            Log.e(TAG, "Can not find a table by uri $uri")
            return 0
        }
        val database = mLocalDatabase.writableDatabase
        // The _id prefixing works the same way as in delete; a null selection on the whole-table
        // URI updates every row.
        val rowSelection = if (uriMatcher.match(uri) == SINGLE_WIFI) "_id=${uri?.pathSegments?.get(1)}${if (!TextUtils.isEmpty(selection)) " AND ($selection)" else ""}" else selection
        val countUpdated = database.update(tableName, values, rowSelection, selectionArgs)

        sendNotification(uri)

        getAssociatedViewUris(uri).forEach { sendNotification(it) }

        return countUpdated
    }

    private val mLocalDatabase by lazy {
        WifiManagementDbHelper()
    }
}
