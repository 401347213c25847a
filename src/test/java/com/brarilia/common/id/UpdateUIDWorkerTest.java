/*
 * Covers the move from an older stored id to a new one. When only HardwareId.PREF_HARDWARE_ID is
 * set, getId for BRARILIA first answers with that old value. Background work then removes the old
 * entry, stores a new id under PREF_BRARILIA_ID and uploads it for the device id saved in setUp.
 * From then on, getId returns the new id.
 */
package com.brarilia.common.id;

import android.content.Context;

import com.brarilia.common.CommonTestSupport;
import com.brarilia.common.database.Settings;
import com.brarilia.common.utils.SharedPreferencesUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class UpdateUIDWorkerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CommonTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new CommonTestSupport(context);
        Settings.saveDeviceId("dev-42");
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    @Test
    public void oldIdSchedulesUploadOfNewId() throws Exception {
        SharedPreferencesUtilities.putString(context, HardwareId.PREF_HARDWARE_ID, "old-hardware-id");

        assertEquals("old-hardware-id", HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA));
        // The old entry disappearing is the signal that the background step has run. The new id,
        // the uploaded value and the later getId answer are only checked after it.
        CommonTestSupport.await(() -> !SharedPreferencesUtilities.containsField(context, HardwareId.PREF_HARDWARE_ID));

        String newId = SharedPreferencesUtilities.getString(context, HardwareIdentifiers.PREF_BRARILIA_ID);
        assertEquals(newId, support.api.brariliaIdOf("dev-42"));
        assertEquals(newId, HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA));
    }
}
