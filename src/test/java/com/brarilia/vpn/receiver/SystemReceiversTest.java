/*
 * Checks two manifest-registered system receivers. A package-replaced broadcast must store the
 * app's current version in AppUpdateHandler's preferences, and a locale-change intent must resolve
 * to LocaleChangedReceiver.
 */
package com.brarilia.vpn.receiver;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.modules.common.util.AppUpdateHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SystemReceiversTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anUpdateOfTheAppIsRecorded() {
        // setPackage limits delivery to this app's receivers, matching how the platform delivers
        // MY_PACKAGE_REPLACED.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();

        assertEquals("3.9.7", app.getSharedPreferences(AppUpdateHandler.PREFS_NAME, Context.MODE_PRIVATE)
                .getString(AppUpdateHandler.KEY_CURRENT_VERSION, null));
    }

    @Test
    public void aLocaleChangeReachesItsReceiver() {
        Intent localeChanged = new Intent(Intent.ACTION_LOCALE_CHANGED);
        assertTrue(shadowOf(app).getReceiversForIntent(localeChanged).stream()
                .anyMatch(r -> r instanceof LocaleChangedReceiver));
        // The broadcast is sent and drained only to run the receiver once; nothing is asserted
        // beyond it completing without an exception.
        app.sendBroadcast(localeChanged);
        ShadowLooper.idleMainLooper();
    }
}
