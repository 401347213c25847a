/*
 * Checks GoogleConnectActivity when sign-in succeeds, when sign-in is cancelled after the screen
 * is sent to the background, and when no client id is given. The screen may open the sign-in page
 * only after background work, so the tests poll with SignInPages.awaitFinishOrStart before
 * answering, and they poll with awaitFinish afterwards.
 */
package com.brarilia.common.authentication;

import android.app.Activity;
import android.content.Intent;

import com.brarilia.common.R;
import com.brarilia.common.ScreenShot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleConnectActivityTest {

    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void signInHandsBackTheEmailAndToken() throws Exception {
        // The client id string and request code 9 go into the start intent.
        GoogleConnectActivity.newInstanceForResult(caller, "123-abc.apps.googleusercontent.com", 9);
        Intent start = shadowOf(caller).getNextStartedActivity();
        GoogleConnectActivity screen = Robolectric.buildActivity(GoogleConnectActivity.class, start).setup().get();
        ScreenShot.save(screen.getWindow().getDecorView(), "google_connect");
        // Waits until the sign-in page is opened (or the screen gives up), because that happens
        // after background work rather than inside setup.
        SignInPages.awaitFinishOrStart(screen);

        SignInPages.answer(screen, "bo@example.org");
        // The token handover also finishes off the main thread, so the result is read only once
        // the screen is finishing.
        SignInPages.awaitFinish(screen);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("bo@example.org", result.getStringExtra(GoogleConnectActivity.GOOGLE_EMAIL_EXTRA));
        assertTrue(result.getStringExtra(GoogleConnectActivity.GOOGLE_TOKEN_EXTRA).startsWith("google-token:bo@example.org:"));
    }

    @Test
    public void cancellingTheSignInPageEndsTheScreen() throws Exception {
        GoogleConnectActivity.newInstanceForResult(caller, "123-abc.apps.googleusercontent.com", 9);
        ActivityController<GoogleConnectActivity> controller =
                Robolectric.buildActivity(GoogleConnectActivity.class, shadowOf(caller).getNextStartedActivityForResult().intent).setup();
        SignInPages.awaitFinishOrStart(controller.get());

        // Sends the screen to the background and brings it back while the sign-in page is open.
        // Coming back must not open the page a second time, which the last assertion checks.
        controller.pause().stop().restart();
        SignInPages.answer(controller.get(), null);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    @Test
    public void startedWithoutAClientIdItFails() {
        Intent start = new Intent(caller, GoogleConnectActivity.class);
        // Only create is run: with no client id in the intent, the screen finishes during onCreate
        // and shows the gpc_request_error toast.
        GoogleConnectActivity screen = Robolectric.buildActivity(GoogleConnectActivity.class, start).create().get();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(caller.getString(R.string.gpc_request_error), ShadowToast.getTextOfLatestToast());
    }
}
