/*
 * Drives UpdateUIDService.scheduleUpdate end to end against the API that CommonTestSupport
 * provides. It checks that the value stored under PREF_BRARILIA_ID is what support.api ends up
 * holding for the saved device id. setUp builds a fresh support object for each test and tearDown
 * stops it, so each test starts with its own API state.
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

@RunWith(RobolectricTestRunner.class)
public class UpdateUIDServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CommonTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new CommonTestSupport(context);
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    @Test
    public void scheduledJobUploadsTheId() throws Exception {
        Settings.saveDeviceId("dev-7");
        SharedPreferencesUtilities.putString(context, HardwareIdentifiers.PREF_BRARILIA_ID, "new-brarilia-id");

        UpdateUIDService.scheduleUpdate(context);
        // The upload is asynchronous, so the test polls until support.api has any id for dev-7,
        // then compares the value.
        CommonTestSupport.await(() -> support.api.brariliaIdOf("dev-7") != null);

        assertEquals("new-brarilia-id", support.api.brariliaIdOf("dev-7"));
    }
}
