/*
 * Checks the purchase result screen for a failed purchase. It shows the "Sorry" title, the message
 * from the extra and the sorry image. Its last tracked event has success false, and its button
 * goes to the main screen as a new task and finishes.
 */
package com.brarilia.vpn.ui.iab;

import android.content.Intent;
import android.widget.TextView;

import com.brarilia.vpn.R;
import com.brarilia.vpn.core.tracking.EventTracker;
import com.brarilia.vpn.ui.main.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpgradeResultsActivityTest {

    @Test
    public void failedPurchaseShowsSorryAndGoesHome() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpgradeResultsActivity.class)
                .putExtra(UpgradeResultsActivity.EXTRA_SUCCESS, false)
                .putExtra(UpgradeResultsActivity.EXTRA_MESSAGE, "The purchase was cancelled.");
        UpgradeResultsActivity screen = Robolectric.buildActivity(UpgradeResultsActivity.class, intent).setup().get();

        assertEquals("Sorry", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("The purchase was cancelled.", screen.descView.getText().toString());
        assertEquals(R.drawable.sorry, shadowOf(screen.resultImage.getDrawable()).getCreatedFromResId());
        // The newest event is the last list element, at size minus one.
        EventTracker.Event last = EventTracker.INSTANCE.getTrackedEvents().get(EventTracker.INSTANCE.getTrackedEvents().size() - 1);
        assertEquals(false, last.getProperties().get("success"));

        screen.goButton.performClick();
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(Navigator.MAIN_ACTIVITY, home.getComponent().getClassName());
        // The flags are compared exactly, so the home intent must carry clear-task and new-task
        // and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, home.getFlags());
        assertTrue(screen.isFinishing());
    }
}
