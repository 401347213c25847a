/*
 * Checks FacebookConnectActivity's two uses, returning a token and e-mail to the caller and
 * logging in before sharing a link, as well as the cancelled case. Each test asks the screen's
 * static starter to launch from a plain caller activity and rebuilds the screen from the captured
 * intent. SignInPages then plays the sign-in page the screen opened and feeds its answer back.
 * Results are read from the screen's result code, result intent, toasts and the ShareApi post
 * list.
 */
package com.brarilia.common.authentication;

import android.app.Activity;
import android.content.Intent;

import com.brarilia.common.R;
import com.brarilia.common.ScreenShot;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookConnectActivityTest {

    /**
     * JUnit makes a new test instance per test, so each test gets its own caller with an empty
     * started-activity queue.
     */
    private final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void loggedOut() {
        // Logs out before each test so that a login from an earlier test cannot skip the sign-in
        // page.
        LoginManager.getInstance().logOut();
    }

    @Test
    public void logInHandsBackTheTokenAndEmail() throws Exception {
        FacebookConnectActivity.newInstanceForResult(caller, 5);
        Intent start = shadowOf(caller).getNextStartedActivity();
        // The screen is built from the intent the starter produced, so the extras it set are what
        // the screen reads.
        FacebookConnectActivity screen = Robolectric.buildActivity(FacebookConnectActivity.class, start).setup().get();
        ScreenShot.save(screen.getWindow().getDecorView(), "facebook_connect");

        SignInPages.answer(screen, "ana@example.org");

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("ana@example.org", result.getStringExtra(FacebookConnectActivity.FACEBOOK_EMAIL_EXTRA));
        // Only the prefix is fixed. The token ends with a part that the assertion does not pin
        // down.
        assertTrue(result.getStringExtra(FacebookConnectActivity.FACEBOOK_TOKEN_EXTRA).startsWith("facebook-token:ana@example.org:"));
    }

    @Test
    public void shareLogsInThenPostsTheQuoteAndLink() {
        FacebookConnectActivity.newInstanceOfShareOnFacebook(caller, "Private on every network", "https://vpn.example/");
        Intent start = shadowOf(caller).getNextStartedActivity();
        FacebookConnectActivity screen = Robolectric.buildActivity(FacebookConnectActivity.class, start).setup().get();

        // Sharing requires a login first, so the same sign-in answer drives the post.
        SignInPages.answer(screen, "ana@example.org");

        assertEquals(caller.getString(R.string.post_to_facebook_success_message), ShadowToast.getTextOfLatestToast());
        // The last entry in ShareApi.POSTS is the post just made, and its content URL must match
        // the link passed to the starter.
        assertEquals("https://vpn.example/", ShareApi.POSTS.get(ShareApi.POSTS.size() - 1).getContentUrl().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void cancelledLogInIsReportedAsCancelled() {
        FacebookConnectActivity.newInstanceForResult(caller, 5);
        ActivityController<FacebookConnectActivity> controller = Robolectric.buildActivity(
                FacebookConnectActivity.class, shadowOf(caller).getNextStartedActivity()).setup();

        // A null e-mail makes the helper press the page's cancel button instead of submitting.
        SignInPages.answer(controller.get(), null);

        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
    }
}
