/*
 * Drives the install-referrer receiver with a real broadcast, then checks what it stores in shared
 * preferences and whether it posts an event on the default EventBus. install registers this test
 * as a subscriber, sends the broadcast, drains the main looper and unregisters, so events counts
 * only posts made during that window. The expected values show the referrer split at the hyphen
 * into a token and a source.
 */
package com.brarilia.vpn;

import android.app.Application;
import android.content.Intent;

import com.brarilia.common.utils.SharedPreferencesUtilities;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import shared.core.vpn.events.InstallReferrerEvent;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class InstallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts InstallReferrerEvent deliveries. Each test gets a fresh instance, so it starts at
     * zero, and it adds up across several install calls within one test.
     */
    private int events;

    @Subscribe
    public void onEvent(InstallReferrerEvent event) {
        events++;
    }

    private void install(String referrer) {
        EventBus.getDefault().register(this);
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setClass(app, InstallReceiver.class)
                .putExtra(InstallReceiver.EXTRA_REFERRER, referrer));
        // Without draining the main looper, the broadcast would still be queued when the
        // assertions run.
        ShadowLooper.idleMainLooper();
        EventBus.getDefault().unregister(this);
    }

    @Test
    public void theReferrerTokenAndSourceAreStored() {
        install("tok42-partner");

        assertEquals("tok42", SharedPreferencesUtilities.getString(app, InstallReceiver.PREFS_REFERRER_TOKEN_KEY));
        assertEquals("partner", SharedPreferencesUtilities.getString(app, InstallReceiver.PREFS_REFERRER_SOURCE_KEY));
        assertEquals(1, events);
    }

    @Test
    public void aReferrerEndingWithTheSeparatorKeepsItsToken() {
        install("tok42-");
        assertEquals("tok42", SharedPreferencesUtilities.getString(app, InstallReceiver.PREFS_REFERRER_TOKEN_KEY));
        assertEquals("", SharedPreferencesUtilities.getString(app, InstallReceiver.PREFS_REFERRER_SOURCE_KEY));

        // "-" splits into an empty token and an empty source, yet an event is still posted, so the
        // count reaches two.
        install("-");
        assertEquals("", SharedPreferencesUtilities.getString(app, InstallReceiver.PREFS_REFERRER_TOKEN_KEY));
        assertEquals(2, events);
    }

    @Test
    public void aCampaignReferrerIsIgnored() {
        // A query-string referrer with no hyphen leaves the token unset, which reads back as an
        // empty string here, and posts no event.
        install("utm_source=search");

        assertEquals("", SharedPreferencesUtilities.getString(app, InstallReceiver.PREFS_REFERRER_TOKEN_KEY));
        assertEquals(0, events);
    }
}
