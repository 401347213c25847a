/*
 * Exposes the server table through a content provider under the authority com.brarilia.vpn. The
 * path /server addresses all rows and /server/<id> addresses one row. Each operation matches the
 * URI against the shared UriMatcher, maps it to a table with getTableName, and runs SQL through
 * the DbHelper. Insert, update and delete then notify observers of the given URI and of the
 * table-wide URI from getAffectedUris, while query registers its cursor on the requested URI. The
 * matcher patterns are added in onCreate, so no URI matches before it runs.
 */
package com.brarilia.vpn.controller.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import shared.core.vpn.data.db.DbHelper;

import java.util.ArrayList;

public class BrariliaVpnContentProvider extends ContentProvider {
    public static final String LOG_TAG = BrariliaVpnContentProvider.class.getSimpleName();
    public static final String AUTHORITY = "com.brarilia.vpn";
    public static Uri serverPath = Uri.parse("/server");
    public static final String URI_CONTENT_PREFIX = "content://";
    public static final String DEFAULT_VALUE_STRING = "1";

    public static final int ALL_SERVERS = 1;
    public static final int SINGLE_SERVER = 2;

    /**
     * Static, so every provider instance shares it, and onCreate adds its patterns to it.
     */
    public static final UriMatcher uriMatcher;

    public DbHelper dbHelper;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public boolean onCreate() {
        uriMatcher.addURI(AUTHORITY, "server", ALL_SERVERS);
        // "#" matches only a numeric segment, so /server/abc matches neither pattern.
        uriMatcher.addURI(AUTHORITY, "server/#", SINGLE_SERVER);
        this.dbHelper = new DbHelper(getContext());
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        SQLiteQueryBuilder queryHelper = new SQLiteQueryBuilder();

        switch (uriMatcher.match(uri)) {
            // There is no break here: the single-row case adds its _id filter, then falls through
            // to the shared table query, where the builder ANDs that filter with any caller
            // selection.
            case SINGLE_SERVER:
                String id = uri.getPathSegments().get(1);
                queryHelper.appendWhere("_id=" + id);
            case ALL_SERVERS:
            default:
                queryHelper.setTables(getTableName(uri));
                // groupBy and having are passed as null.
                cursor = queryHelper.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);

                // Registering the URI lets later notifyUriChanged calls on it reach observers of
                // this cursor.
                if(cursor != null && getContext() != null){
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                } else {
                    Log.e(LOG_TAG, "Cursor is null, uri " + uri.toString());
                }
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ALL_SERVERS:
                return "vnd.android.cursor.dir/vnd.com.brarilia.vpn.server";
            case SINGLE_SERVER:
                return "vnd.android.cursor.item/vnd.com.brarilia.vpn.server";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri contentUri;
        // SQLiteDatabase.insert returns -1 on failure, which the next check relies on.
        long id = this.dbHelper.getWritableDatabase().insert(getTableName(uri), null, values);
        if (id > -1) {
            notifyUriChanged(uri);
            // For the table URI, getAffectedUris returns that same URI, so an insert on /server
            // notifies it twice.
            for(Uri u: getAffectedUris(uri)){
                notifyUriChanged(u);
            }

            switch (uriMatcher.match(uri)) {
                case ALL_SERVERS:
                case SINGLE_SERVER:
                    contentUri = getContentUri();
                    break;
                default:
                    contentUri = null;
            }
            if (contentUri != null) {
                return ContentUris.withAppendedId(contentUri, id);
            } else {
                Log.e(LOG_TAG, "ContentUri is null, uri " + uri.toString());
            }

        } else {
            Log.e(LOG_TAG, "Database Insert failed, uri " + uri.toString());
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = this.dbHelper.getWritableDatabase();
        String whereClause;
        // For /server/7 with the selection "name=?", the clause becomes "_id=7 AND (name=?)".
        if (uriMatcher.match(uri) == SINGLE_SERVER) {
            whereClause = "_id=" + uri.getPathSegments().get(1);
            if (!TextUtils.isEmpty(selection)) {
                whereClause = whereClause + " AND (" + selection + ")";
            }
        } else {
            whereClause = selection;
        }

        // With no selection, "1" matches every row, so the whole table is deleted and the returned
        // count is the number of rows removed.
        if (whereClause == null) {
            whereClause = DEFAULT_VALUE_STRING;
        }

        int removed = db.delete(getTableName(uri), whereClause, selectionArgs);
        notifyUriChanged(uri);
        for(Uri u: getAffectedUris(uri)){
            notifyUriChanged(u);
        }

        return removed;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateCount;
        String tableName = getTableName(uri);

        // An unmatched URI yields no table, so 0 is returned without touching the database or
        // notifying anyone.
        if (tableName != null) {
            if (uriMatcher.match(uri) == SINGLE_SERVER) {
                // Builds the same id-plus-selection clause as delete; for example, /server/3 with
                // an empty selection gives "_id=3".
                selection = "_id=" + uri.getPathSegments().get(1) + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            }
            updateCount = this.dbHelper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
            notifyUriChanged(uri);
            for(Uri u: getAffectedUris(uri)){
                notifyUriChanged(u);
            }

        } else {
            Log.e(LOG_TAG, "Can not find a table by uri " + uri.toString());
            updateCount = 0;
        }
        return updateCount;
    }

    /**
     * Both patterns map to the single server table; any other URI gives null.
     */
    public final String getTableName(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case ALL_SERVERS:
            case SINGLE_SERVER:
                return "server";
        }

        return null;
    }

    /**
     * Both patterns map to the table-wide URI, so a change to one row also notifies observers of
     * the whole list.
     */
    public final ArrayList<Uri> getAffectedUris(Uri uri){
        ArrayList<Uri> uris = new ArrayList<>();
        switch (uriMatcher.match(uri)) {
            case ALL_SERVERS:
            case SINGLE_SERVER:
                uris.add(getContentUri());
        }
        return uris;
    }

    public static Uri getContentUri(){
        return Uri.parse(URI_CONTENT_PREFIX + AUTHORITY + serverPath);
    }

    public static Uri getServerUriForId(long id){
        return Uri.parse(URI_CONTENT_PREFIX + AUTHORITY + serverPath + "/" + id);
    }

    public void notifyUriChanged(Uri uri){
        // The context can be null when the provider is not attached, and then notification is
        // skipped.
        if(getContext() == null || getContext().getContentResolver() == null){
            return;
        }

        getContext().getContentResolver().notifyChange(uri, null);
    }
}
