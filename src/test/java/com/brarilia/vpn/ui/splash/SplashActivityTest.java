/*
 * Robolectric tests for SplashActivity's routing with the backend pointed at a closed local port,
 * so every request fails. Depending on first run, FTU completion, consent, an installed store
 * package and a saved permanent token, the splash must start onboarding, the main screen or the
 * account setup. Asynchronous results are awaited by pumping the main looper, and tracked events
 * are checked only after a recorded starting index.
 */
package com.brarilia.vpn.ui.splash;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.brarilia.common.backend.Backend;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.brarilia.vpn.R;
import com.brarilia.vpn.core.tracking.EventTracker;
import com.brarilia.vpn.ui.ftu.FTUActivity;
import com.brarilia.vpn.ui.main.Navigator;
import com.brarilia.vpn.ui.start.GdprWelcomeFragment;
import com.brarilia.vpn.util.AccountUtils;
import com.brarilia.vpn.util.AppPreferences;
import com.brarilia.vpn.util.auth.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtAClosedPort() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        // All three server URLs point at the closed port, and an empty array is passed for the
        // last argument.
        Backend.selectServer(url, url, url, new String[0]);
    }

    /**
     * Polls up to 200 times, running queued main-looper work and sleeping 25 ms each time, so
     * roughly 5 seconds. The final assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Checks only events tracked at or after the index. Math.min keeps subList valid if the list
     * has shrunk: with index 5 and 3 events it checks subList(3, 3), which is empty, so the result
     * is false.
     */
    private static boolean trackedSince(int index, String name) {
        java.util.List<EventTracker.Event> events = EventTracker.INSTANCE.getTrackedEvents();
        return events.subList(Math.min(index, events.size()), events.size()).stream().anyMatch(e -> e.getName().equals(name));
    }

    @Test
    public void freshInstallGoesToTheOnboardingAndTracksABlockedBackend() throws Exception {
        // Taken before the splash is built, so a block event from an earlier test does not count.
        int before = EventTracker.INSTANCE.getTrackedEvents().size();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(FTUActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The failed backend call is expected to be tracked as a blocked backend.
        waitFor(() -> trackedSince(before, "VPN BACKEND BLOCKED"));
    }

    @Test
    public void missingConsentIsAskedThenTheMainScreenOpens() throws Exception {
        AppPreferences.INSTANCE.setFirstRunDone(app);
        AppPreferences.INSTANCE.setFtuCompleted(app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // With first run and FTU done but no consent, the welcome fragment is shown and nothing is
        // started until it is accepted.
        GdprWelcomeFragment welcome = (GdprWelcomeFragment) splash.getFragmentManager().findFragmentById(R.id.frame_container);
        assertEquals(null, shadowOf(splash).getNextStartedActivity());

        welcome.getView().findViewById(R.id.gdpr_accept).performClick();

        assertTrue(SharedPreferencesUtilities.hasConsent(app, SplashActivity.USER_CONSENT));
        assertEquals(Navigator.MAIN_ACTIVITY, shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withBillingTheSplashWaitsForTheAccountSetUpAndGoesOnWhenItFails() throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = store.packageName;
        shadowOf(app.getPackageManager()).installPackage(store);
        AppPreferences.INSTANCE.setFirstRunDone(app);
        AppPreferences.INSTANCE.setFtuCompleted(app);
        // Stores a consent timestamp of 1, leaving only the account setup to wait for.
        SharedPreferencesUtilities.putLong(app, SplashActivity.USER_CONSENT, 1L);

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // A progress dialog shows that the splash waits on the account setup instead of leaving at
        // once.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        // The closed port makes the account setup fail, and the splash must still move on to the
        // main screen.
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        assertEquals(Navigator.MAIN_ACTIVITY, shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void incompleteAccountGoesToLogin() {
        // Only a permanent token is saved, with no user data, which is the incomplete account that
        // must be sent to sign in.
        SessionStore.INSTANCE.savePermanentAccessToken("permanent-token");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(AccountUtils.SETUP_ACCOUNT_ACTIVITY, next.getComponent().getClassName());
        assertEquals(AccountUtils.ACTION_SIGN_IN, next.getAction());
    }
}
