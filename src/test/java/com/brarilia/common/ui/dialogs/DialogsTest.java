/*
 * Checks the app's dialogs on a plain FragmentActivity: BrariliaDialog made through its Builder,
 * the CommonDialogs helpers for no network, rating and sharing, RateMeDialog and FeedbackDialog.
 * Dialogs are shown through the activity's fragment manager and found again by the tags
 * BrariliaDialog, rateMe and feedback. The main looper is idled after each show so the dialog
 * views exist before any tap. Outcomes are read from recorded callback lists, started intents, the
 * EventBus or the fragment manager, and ScreenShot.save captures each dialog window as a named
 * image.
 */
package com.brarilia.common.ui.dialogs;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.brarilia.common.R;
import com.brarilia.common.ScreenShot;
import com.brarilia.common.ui.dialogs.feedbackDialog.FeedbackDialog;
import com.brarilia.common.ui.dialogs.utils.ScaleRatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {

    /**
     * The controller is kept so one test can recreate the activity, as a configuration change such
     * as rotation would.
     */
    private ActivityController<FragmentActivity> controller;
    private FragmentActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void builderShowsTextsAndRunsTheTappedButtonsCallback() throws Exception {
        final List<String> clicks = new ArrayList<>();
        BrariliaDialog dialog = new BrariliaDialog.Builder(activity)
                .setTitle("Disconnect?")
                .setDesc("The VPN stops protecting this device.")
                .setNegativeButton(R.string.Cancel, v -> clicks.add("negative"))
                .setPositiveButton(R.string.OK, v -> clicks.add("positive"))
                .show(activity.getSupportFragmentManager());
        // Showing a dialog fragment commits its transaction asynchronously, so the looper must run
        // before getDialog() has a window to read.
        ShadowLooper.idleMainLooper();
        View root = dialog.getDialog().getWindow().getDecorView();
        ScreenShot.save(root, "brarilia_dialog");
        assertEquals("Disconnect?", ((TextView) root.findViewById(R.id.title)).getText().toString());

        root.findViewById(R.id.btn_negative).performClick();
        ShadowLooper.idleMainLooper();

        // Only the negative callback ran, and the dialog removed itself from the fragment manager
        // under its BrariliaDialog tag.
        assertEquals(List.of("negative"), clicks);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BrariliaDialog"));
    }

    @Test
    public void eachRowRunsItsOwnListenerAndTheCheckboxIsTheListenedView() throws Exception {
        final List<String> clicks = new ArrayList<>();
        // Two rows share the text layout, so the fl_dialog_text lookup below finds the first match
        // in the view tree. The test expects that match to be the row whose listener records text.
        BrariliaDialog dialog = new BrariliaDialog.Builder(activity)
                .setTitle("Rows")
                .addText(R.string.OK, android.R.color.black, 1, v -> clicks.add("text"))
                .addText(R.string.Close, android.R.color.black, 4, v -> clicks.add("second text"))
                .addImage(R.drawable.stars, 2, v -> clicks.add("image"))
                .addCheckbox(R.string.Cancel, android.R.color.black, 3, v -> clicks.add("checkbox"))
                .show(activity.getSupportFragmentManager());
        ShadowLooper.idleMainLooper();
        View root = dialog.getDialog().getWindow().getDecorView();
        ScreenShot.save(root, "dialog_rows");

        root.findViewById(R.id.fl_dialog_text).performClick();
        assertEquals(List.of("text"), clicks);

        // The listener sits on the CheckBox itself, so one click both toggles the check and
        // records checkbox.
        android.widget.CheckBox box = root.findViewById(R.id.cb_dialog);
        box.performClick();
        assertTrue(box.isChecked());
        assertEquals(List.of("text", "checkbox"), clicks);
        // Row taps leave the dialog open, unlike the negative button in the first test, which
        // dismissed it.
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void dialogsShownBeforeARotationStillAnswerAfterIt() throws Exception {
        final List<String> clicks = new ArrayList<>();
        new BrariliaDialog.Builder(activity).setTitle("Rows")
                .addText(R.string.OK, android.R.color.black, 1, v -> clicks.add("text"))
                .setNegativeButton(R.string.Cancel, v -> clicks.add("negative"))
                .show(activity.getSupportFragmentManager());
        FeedbackDialog.showFeedbackDialog(activity.getSupportFragmentManager(), "Feedback", "Tell us more?",
                "Yes", "No", -1, answer -> clicks.add("feedback"), null, null);
        ShadowLooper.idleMainLooper();

        // recreate destroys the activity and builds a new one with its fragments restored, so both
        // dialogs looked up below are the restored instances.
        FragmentActivity rotated = controller.recreate().get();
        BrariliaDialog dialog = (BrariliaDialog) rotated.getSupportFragmentManager().findFragmentByTag("BrariliaDialog");
        dialog.getDialog().findViewById(R.id.fl_dialog_text).performClick();
        dialog.getDialog().findViewById(R.id.btn_negative).performClick();
        FeedbackDialog feedback = (FeedbackDialog) rotated.getSupportFragmentManager().findFragmentByTag("feedback");
        feedback.requireView().findViewById(R.id.fbSubmitBtn).performClick();
        ShadowLooper.idleMainLooper();

        // Both listeners of the restored BrariliaDialog still record their clicks, but the
        // feedback submit adds nothing to the list. The submit tap still removes the feedback
        // dialog.
        assertEquals(List.of("text", "negative"), clicks);
        assertNull(rotated.getSupportFragmentManager().findFragmentByTag("feedback"));
    }

    @Test
    public void noNetworkDialogOpensTheSettings() throws Exception {
        // The no-network helper shows a BrariliaDialog whose positive button must start the system
        // Settings screen.
        CommonDialogs.showNetworkUnavailable(activity);
        ShadowLooper.idleMainLooper();
        BrariliaDialog dialog = (BrariliaDialog) activity.getSupportFragmentManager().findFragmentByTag("BrariliaDialog");
        ScreenShot.save(dialog.getDialog().getWindow().getDecorView(), "no_network_dialog");

        dialog.getDialog().findViewById(R.id.btn_positive).performClick();

        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void rateUsDialogOpensTheStorePageAndRemembersWhenItWasShown() throws Exception {
        // The positive button must open the market details page for this package and record a
        // display time that RateMeDialogUtils reads back as greater than zero.
        CommonDialogs.showRateMe(activity, R.string.share_dialog_details);
        ShadowLooper.idleMainLooper();
        BrariliaDialog dialog = (BrariliaDialog) activity.getSupportFragmentManager().findFragmentByTag("BrariliaDialog");
        ScreenShot.save(dialog.getDialog().getWindow().getDecorView(), "rate_us_dialog");

        dialog.getDialog().findViewById(R.id.btn_positive).performClick();

        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertTrue(RateMeDialogUtils.getDisplayTime(activity) > 0);
    }

    @Test
    public void shareDialogSendsTheResolvedTextOfTheTappedNetwork() throws Exception {
        // The resolver turns the network enum into the shared text. The started intent is a
        // chooser whose EXTRA_INTENT is the send intent carrying that text for the middle button's
        // network.
        CommonDialogs.showSocialShare(activity, network -> "shared on " + network.name());
        ShadowLooper.idleMainLooper();
        BrariliaDialog dialog = (BrariliaDialog) activity.getSupportFragmentManager().findFragmentByTag("BrariliaDialog");
        ScreenShot.save(dialog.getDialog().getWindow().getDecorView(), "share_dialog");

        dialog.getDialog().findViewById(R.id.btn_middle).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("shared on TWITTER", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateMeDialogPostsTheTappedStars() throws Exception {
        // The subscriber is a separate public static class for the default EventBus's reflective
        // onEvent lookup. It is unregistered in finally so a failed assertion does not leave it on
        // the shared bus for later tests.
        RatingSubscriber subscriber = new RatingSubscriber();
        List<RateMeDialog.Companion.RatingUpdatedEvent> events = subscriber.events;
        EventBus.getDefault().register(subscriber);
        try {
            RateMeDialog.showRateMeDialog(activity.getSupportFragmentManager(), "Rate us", "How do you like it?",
                    "Submit", "Not now", null, null, -1, null, 0f);
            ShadowLooper.idleMainLooper();
            RateMeDialog dialog = (RateMeDialog) activity.getSupportFragmentManager().findFragmentByTag("rateMe");
            View root = dialog.requireView();
            ScaleRatingBar stars = root.findViewById(R.id.scaleRatingBar);

            // Clicking child index 3 of the ScaleRatingBar, the fourth star, must produce a
            // response of 4 once submit is tapped.
            stars.getChildAt(3).performClick();
            ScreenShot.save(dialog.getDialog().getWindow().getDecorView(), "rate_me_dialog");
            root.findViewById(R.id.submitBtn).performClick();

            // Exactly one event follows the star tap and the submit, with response 4 and notNow
            // false.
            assertEquals(1, events.size());
            assertEquals(4, events.get(0).getResponse());
            assertFalse(events.get(0).getNotNow());
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    @Test
    public void feedbackDialogAnswersNoOnNotNow() throws Exception {
        final List<Boolean> answers = new ArrayList<>();
        FeedbackDialog.showFeedbackDialog(activity.getSupportFragmentManager(), "Feedback", "Tell us more?",
                "Yes", "No", -1, answers::add, null, null);
        ShadowLooper.idleMainLooper();
        FeedbackDialog dialog = (FeedbackDialog) activity.getSupportFragmentManager().findFragmentByTag("feedback");
        assertNotNull(dialog);
        ScreenShot.save(dialog.getDialog().getWindow().getDecorView(), "feedback_dialog");

        // The not-now button reports false through the same answer listener that
        // showFeedbackDialog received.
        dialog.requireView().findViewById(R.id.fbNotnowBtn).performClick();

        assertEquals(List.of(false), answers);
    }

    /**
     * Must stay public with a public onEvent so the EventBus can find the method reflectively. The
     * test reads events directly.
     */
    public static class RatingSubscriber {
        final List<RateMeDialog.Companion.RatingUpdatedEvent> events = new ArrayList<>();

        public void onEvent(RateMeDialog.Companion.RatingUpdatedEvent event) {
            events.add(event);
        }
    }
}
