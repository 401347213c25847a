/*
 * Checks two behaviours that every screen gets from BaseFragmentActivity: one screen's termination
 * call ends every open screen, and touch filtering for obscured windows is switched on when an
 * installed app holds the draw-over-other-apps permission. Each test builds its screens with
 * Robolectric and then reads their state after the main looper has run.
 */
package com.brarilia.common.activities;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseFragmentActivityTest {

    /**
     * Empty subclass, so Robolectric has a concrete, public static activity class to build. It
     * adds nothing to BaseFragmentActivity.
     */
    public static class Screen extends BaseFragmentActivity {
    }

    @Test
    public void oneTerminationBroadcastFinishesEveryScreen() {
        Screen first = Robolectric.buildActivity(Screen.class).setup().get();
        Screen second = Robolectric.buildActivity(Screen.class).setup().get();

        // Only the second screen is told to terminate, so the first can finish only through shared
        // delivery between screens.
        second.terminateApplication();
        // Runs the work queued on the main looper. Without this, the assertions would run before
        // that queued work reaches the other screen.
        ShadowLooper.idleMainLooper();

        assertTrue(first.isFinishing());
        assertTrue(second.isFinishing());
    }

    @Test
    public void touchesThroughAnOverlayAreFilteredWhenAnotherAppCanDrawOverThisOne() {
        // Fake installed app whose only requested permission, SYSTEM_ALERT_WINDOW, is marked
        // granted. That grant is what lets it draw over this app.
        PackageInfo overlayApp = new PackageInfo();
        overlayApp.packageName = "com.example.overlay";
        overlayApp.applicationInfo = new ApplicationInfo();
        overlayApp.applicationInfo.packageName = overlayApp.packageName;
        overlayApp.requestedPermissions = new String[]{Manifest.permission.SYSTEM_ALERT_WINDOW};
        overlayApp.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED};

        Screen safe = Robolectric.buildActivity(Screen.class).setup().get();
        // With no such app installed yet, the decor view keeps its default of not filtering
        // obscured touches.
        assertFalse(safe.getWindow().getDecorView().getFilterTouchesWhenObscured());

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(overlayApp);
        // A new screen is built after the install because the check shows up on a screen created
        // later. The earlier safe screen is not asserted again.
        Screen guarded = Robolectric.buildActivity(Screen.class).setup().get();

        assertTrue(guarded.getWindow().getDecorView().getFilterTouchesWhenObscured());
    }
}
