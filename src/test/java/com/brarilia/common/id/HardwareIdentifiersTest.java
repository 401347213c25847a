/*
 * Checks under Robolectric that HardwareIdentifiers.getId for the BRARILIA type returns a
 * non-empty id that stays the same across calls and differs from the TRACKING id. Once the stored
 * entry is removed, a new id is built and written back under PREF_BRARILIA_ID. The last assertion
 * reads that preference directly, so the test depends on getId persisting whatever it regenerates.
 */
package com.brarilia.common.id;

import android.content.Context;

import com.brarilia.common.utils.SharedPreferencesUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class HardwareIdentifiersTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void idIsStableAndRegeneratedWhenMissing() {
        String id = HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA);
        assertFalse(id.isEmpty());
        assertEquals(id, HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA));
        assertNotEquals(id, HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.TRACKING));

        SharedPreferencesUtilities.remove(context, HardwareIdentifiers.PREF_BRARILIA_ID);
        String again = HardwareIdentifiers.getId(context, HardwareIdentifiers.ID_TYPE.BRARILIA);

        // A regenerated id must be exactly 40 characters long. Any change to how the id is built
        // has to keep that length or this test fails.
        assertEquals(40, again.length());
        assertEquals(again, SharedPreferencesUtilities.getString(context, HardwareIdentifiers.PREF_BRARILIA_ID));
    }
}
