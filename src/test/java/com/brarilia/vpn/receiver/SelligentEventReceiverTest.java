/*
 * Checks that a button click delivered by the push SDK's broadcast is recorded by EventTracker
 * with the button's label and a value taken from its payload. The tracker's list is shared, so the
 * test reads only its last entry.
 */
package com.brarilia.vpn.receiver;

import android.app.Application;
import android.content.Intent;

import com.brarilia.vpn.core.tracking.EventTracker;
import com.selligent.sdk.SMNotificationButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SelligentEventReceiverTest {

    @Test
    public void aPushButtonClickIsTracked() {
        Application app = RuntimeEnvironment.getApplication();
        SMNotificationButton button = new SMNotificationButton();
        button.label = "Upgrade";
        // The payload "offer=spring" is expected to be tracked as just "spring", the part after
        // the equals sign.
        button.value = "offer=spring";

        app.sendBroadcast(new Intent("SMEventButtonClicked").setClass(app, SelligentEventReceiver.class)
                .putExtra("SMDataButton", button));
        // Draining the main looper runs the receiver before the tracker is read.
        ShadowLooper.idleMainLooper();

        List<EventTracker.Event> events = EventTracker.INSTANCE.getTrackedEvents();
        EventTracker.Event last = events.get(events.size() - 1);
        assertEquals("Upgrade", last.getProperties().get("label"));
        assertEquals("spring", last.getProperties().get("value"));
    }
}
