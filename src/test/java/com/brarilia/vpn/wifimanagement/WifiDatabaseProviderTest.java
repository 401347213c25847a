/*
 * Robolectric tests of WifiDatabaseProvider through the application's ContentResolver: rows of the
 * wifi_list table are inserted, updated, queried and deleted through the list URI and per-row
 * URIs, and a path the provider does not match is refused.
 */
package com.brarilia.vpn.wifimanagement;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class WifiDatabaseProviderTest {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    private static ContentValues wifi(String ssid) {
        ContentValues values = new ContentValues();
        values.put(WifiManagementDbHelper.WifiManagementListTable.COLUMN_SSID, ssid);
        return values;
    }

    /**
     * Counts every row the URI returns and closes the cursor afterwards.
     */
    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void trustedWifisAreInsertedUpdatedAndDeletedOneByOne() {
        Uri wifis = WifiDatabaseProvider.Companion.getContentUri();
        Uri home = resolver.insert(wifis, wifi("Home"));
        Uri office = resolver.insert(wifis, wifi("Office"));
        // Robolectric gives each test a fresh database, so the second insert gets row id 2 and its
        // URI ends in /2.
        assertEquals("content://com.brarilia.vpn.wifimanagement/wifi_list/2", office.toString());
        assertEquals("vnd.android.cursor.item/vnd.com.brarilia.vpn.wifimanagement.wifi_list", resolver.getType(office));

        // Updating through Home's row URI changes one row; the Office row is still found by its
        // unchanged SSID.
        assertEquals(1, resolver.update(home, wifi("Home 5G"), null, null));
        try (Cursor cursor = resolver.query(wifis, null, "ssid = ?", new String[]{"Office"}, null)) {
            assertEquals(1, cursor.getCount());
        }
        try (Cursor cursor = resolver.query(home, null, null, null, null)) {
            cursor.moveToFirst();
            assertEquals("Home 5G", cursor.getString(cursor.getColumnIndexOrThrow("ssid")));
        }

        assertEquals(1, resolver.delete(office, null, null));
        // Only Home 5G is left after Office is deleted.
        assertEquals(1, count(wifis));
    }

    @Test
    public void anUnknownUriIsRefused() {
        Uri unknown = Uri.parse("content://com.brarilia.vpn.wifimanagement/unknown");
        // Each operation refuses differently: getType throws, insert returns null and update
        // reports 0 rows.
        assertThrows(IllegalArgumentException.class, () -> resolver.getType(unknown));
        assertNull(resolver.insert(unknown, wifi("Home")));
        assertEquals(0, resolver.update(unknown, wifi("Home"), null, null));
    }
}
