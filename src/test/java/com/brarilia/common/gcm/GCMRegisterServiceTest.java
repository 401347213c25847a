/*
 * Checks that running GCMRegisterService gets a GCM token, stores it and sends it to the server
 * for the saved device id. CommonTestSupport is created before each test and stopped after it, and
 * its api field records the GCM id that the server received for each device id.
 */
package com.brarilia.common.gcm;

import android.content.Context;

import com.brarilia.common.CommonTestSupport;
import com.brarilia.common.database.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class GCMRegisterServiceTest {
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
    public void tokenIsStoredAndSentToServer() throws Exception {
        // The device id must be saved first, because the server records the token under it.
        Settings.saveDeviceId("dev-9");

        // handleIntent runs the service's work for one intent. The upload may still be in flight
        // afterwards, so the next line polls the server.
        Robolectric.buildIntentService(GCMRegisterService.class).handleIntent();
        CommonTestSupport.await(() -> support.api.gcmIdOf("dev-9") != null);

        // The locally stored token must be non-empty and must be the same one the server received.
        String token = GCMRegistration.getInstance().getGCMId();
        assertFalse(token.isEmpty());
        assertEquals(token, support.api.gcmIdOf("dev-9"));
    }
}
