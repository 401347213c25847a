/*
 * Checks the encrypted settings storage. A value survives a database restart without its name or
 * value appearing in plain form. A legacy MobileSecurityDatabase is migrated and removed.
 * Unreadable values read as null or as their default, and a null read also broadcasts a reset
 * request. An interrupted encryption gives back its semaphore permit. Both database singletons are
 * deleted before and after each test, so every test starts from a fresh init.
 */
package com.brarilia.common.database;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        SecureDB.deleteInstance();
        MobileSecurityDatabase.deleteInstance();
    }

    @After
    public void tearDown() {
        SecureDB.deleteInstance();
        MobileSecurityDatabase.deleteInstance();
    }

    @Test
    public void valueSurvivesRestartAndIsNotStoredInPlainText() {
        SecureDB.init(context, "salt", null);
        Settings.saveDeviceId("device-1234");

        // Dropping and recreating the instance with the same salt checks that the value is read
        // back from storage.
        SecureDB.deleteInstance();
        SecureDB.init(context, "salt", null);

        assertEquals("device-1234", Settings.readDeviceId());
        try (Cursor c = SecureDB.getInstance().getDatabase().query("settings", null, null, null, null, null, null)) {
            while (c.moveToNext()) {
                // Column 0 holds the setting name. It must not contain the name as written,
                // because the rows are found by SHA-512 hash of the name, as the later tests show.
                assertFalse(c.getString(0).contains(Settings.SETTINGS_REGISTERED_SERVER_DEVICE_ID));
                // ISO_8859_1 maps every byte to one character, so plaintext bytes anywhere in the
                // blob would show up in the string.
                assertFalse(new String(c.getBlob(1), StandardCharsets.ISO_8859_1).contains("device-1234"));
            }
        }
    }

    @Test
    public void legacyDatabaseIsMigratedAndDeleted() {
        // The value is written into the legacy database and that instance is closed. SecureDB.init
        // is then expected to copy the value over and delete the old database file.
        MobileSecurityDatabase.init(context, "salt", null);
        Settings.writeGCMId("gcm-token");
        MobileSecurityDatabase.deleteInstance();

        SecureDB.init(context, "salt", null);

        assertEquals("gcm-token", Settings.readGCMId());
        assertFalse(MobileSecurityDatabase.exists(context));
    }

    @Test
    public void corruptValueReadsAsNullAndAsksForReset() {
        SecureDB.init(context, "salt", null);
        Settings.saveUserProfile("{\"email\":\"a@b.example\"}");
        AtomicInteger resets = new AtomicInteger();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                resets.incrementAndGet();
            }
        }, new IntentFilter(SecureDB.RESET_APP_MESSAGE));
        SQLiteDatabase db = SecureDB.getInstance().getDatabase();
        // Replaces the encrypted value with 40 bytes of zeros. The row is found by the hashed
        // name, just as Settings stores it.
        db.execSQL("UPDATE settings SET settingValue = ? WHERE settingName = ?",
                new Object[]{new byte[40], com.brarilia.common.utils.HashUtility.sha512(Settings.SETTINGS_USER_PROFILE)});

        assertNull(Settings.readUserProfile());
        // The reset message is sent through LocalBroadcastManager and reaches the receiver only
        // when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, resets.get());
    }

    @Test
    public void corruptBooleanReadsAsItsDefault() {
        SecureDB.init(context, "salt", null);
        SecureDB db = SecureDB.getInstance();
        // Stores false, so reading true below can only come from the default.
        db.writeSetting("flag", false, Settings.TABLE_DEFINITION);
        db.getDatabase().execSQL("UPDATE settings SET settingValue = ? WHERE settingName = ?",
                new Object[]{new byte[40], com.brarilia.common.utils.HashUtility.sha512("flag")});

        assertTrue(db.readBooleanSetting("flag", Settings.TABLE_DEFINITION, true));
    }

    @Test
    public void anInterruptedEncryptLeavesOnePermit() throws Exception {
        EncryptionProvider provider = EncryptionProvider.init("salt");
        // With the interrupt flag set, the permit wait inside encrypt is interrupted and encrypt
        // returns null.
        Thread.currentThread().interrupt();

        assertNull(provider.encrypt("value", "setting"));
        // Reads the private mSemaphore by reflection to confirm that one permit is still available
        // after the failed call.
        Field semaphore = EncryptionProvider.class.getDeclaredField("mSemaphore");
        semaphore.setAccessible(true);
        assertEquals(1, ((Semaphore) semaphore.get(provider)).availablePermits());
    }
}
