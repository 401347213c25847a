/*
 * Exercises the server table of the app's content provider through the ContentResolver: insert,
 * MIME types, whole-table and single-row queries, update and delete. The row URIs that insert
 * returns are reused for the item-level calls, while the table URI addresses every row.
 */
package com.brarilia.vpn.controller.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BrariliaVpnContentProviderTest {

    /**
     * Builds a row whose host is derived from the name; for example, "de" gives host
     * "de.vpn.test".
     */
    private static ContentValues server(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("host", name + ".vpn.test");
        return values;
    }

    /**
     * Joins the name column of every row with spaces and closes the cursor, so each query result
     * is consumed once. An empty cursor yields "".
     */
    private static String names(Cursor cursor) {
        StringBuilder names = new StringBuilder();
        while (cursor.moveToNext()) {
            names.append(cursor.getString(cursor.getColumnIndexOrThrow("name"))).append(' ');
        }
        cursor.close();
        return names.toString().trim();
    }

    @Test
    public void serversAreInsertedQueriedUpdatedAndDeletedOneByOne() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri servers = BrariliaVpnContentProvider.getContentUri();

        Uri germany = resolver.insert(servers, server("de"));
        Uri france = resolver.insert(servers, server("fr"));
        // The first insert into a fresh database gets id 1, which is appended to the table URI.
        assertEquals("content://com.brarilia.vpn/server/1", germany.toString());
        assertEquals("vnd.android.cursor.item/vnd.com.brarilia.vpn.server", resolver.getType(germany));
        assertEquals("vnd.android.cursor.dir/vnd.com.brarilia.vpn.server", resolver.getType(servers));

        ContentValues renamed = new ContentValues();
        renamed.put("name", "de-2");
        assertEquals(1, resolver.update(germany, renamed, null, null));
        // Sorting by _id keeps insertion order, so the renamed first row comes before "fr".
        assertEquals("de-2 fr", names(resolver.query(servers, null, null, null, "_id")));
        assertEquals("fr", names(resolver.query(france, null, null, null, null)));

        assertEquals(1, resolver.delete(france, null, null));
        assertEquals("de-2", names(resolver.query(servers, null, null, null, null)));
        // Deleting through the table URI with no selection removes the one row left, hence a count
        // of 1.
        assertEquals(1, resolver.delete(servers, null, null));
        assertEquals("", names(resolver.query(servers, null, null, null, null)));
    }
}
