/*
 * Starts LicensingService with Robolectric for one product while the server from CommonTestSupport
 * refuses licence queries. It checks that the service schedules a retry alarm between two and
 * three minutes after the test began and saves no licences. setUp saves a device id and the test
 * enables the service before starting it.
 */
package com.brarilia.common.licensing;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.brarilia.common.CommonTestSupport;
import com.brarilia.common.database.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicensingServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private CommonTestSupport support;

    @Before
    public void setUp() throws Exception {
        support = new CommonTestSupport(context);
        Settings.saveDeviceId("dev-3");
    }

    @After
    public void tearDown() throws Exception {
        support.stop();
    }

    @Test
    public void refusedCheckBacksOffTwoMinutes() throws Exception {
        HashMap<String, String> products = new HashMap<>();
        products.put("vpn_yearly", "VPN");
        LicensingService.enableService(context);
        // The extras use the literal keys extra_products and extra_acronym. Products go in as a
        // serializable HashMap from store product id to acronym.
        Intent intent = new Intent(context, LicensingService.class)
                .putExtra("extra_products", products).putExtra("extra_acronym", "VPN");
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // start is taken before the service runs, so the measured delay includes the time spent on
        // the refused request. For example, an alarm at start plus 125000 ms gives a delay of
        // 125000, inside the accepted range of 120000 up to but not including 180000.
        long start = System.currentTimeMillis();

        Robolectric.buildService(LicensingService.class, intent).create().startCommand(0, 1);
        // Polls because the alarm may be set after startCommand has returned.
        CommonTestSupport.await(() -> alarms.peekNextScheduledAlarm() != null);

        assertTrue(support.api.refusals() > 0);
        long delay = alarms.peekNextScheduledAlarm().triggerAtTime - start;
        assertTrue("backoff " + delay, delay >= 2 * 60 * 1000 && delay < 3 * 60 * 1000);
        assertEquals(0, Settings.readLicenses().size());
    }
}
