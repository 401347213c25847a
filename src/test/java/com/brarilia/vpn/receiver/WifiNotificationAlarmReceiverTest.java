/*
 * Fires the VPN-not-used alarm receiver after setting the last VPN use a chosen number of days in
 * the past, then checks whether a reminder notification appears. alarm writes the timestamp with
 * commit so it is stored before the broadcast is handled, and drains the main looper so the
 * receiver has finished before the assertions. A postponed flag turns showing the reminder into
 * clearing the flag.
 */
package com.brarilia.vpn.receiver;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brarilia.vpn.util.BrariliaVpnPrefs;
import com.brarilia.vpn.util.ThemeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiNotificationAlarmReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private void alarm(long daysSinceLastUse) {
        // For example, daysSinceLastUse 4 stores now minus 345,600,000 ms.
        prefs.edit().putLong(BrariliaVpnPrefs.KEY_LAST_VPN_USAGE,
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysSinceLastUse)).commit();
        app.sendBroadcast(new Intent(WifiNotificationAlarmReceiver.ACTION_NOTIF_ALARM_VPN_NOT_USED)
                .setClass(app, WifiNotificationAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aVpnUnusedForDaysIsRemindedOf() {
        alarm(4);

        // The reminder uses the same id that NotificationActionReceiver cancels for the not-used
        // prompt, which links it to the actions tested there.
        Notification reminder = shadowOf(notifications).getNotification(NotificationActionReceiver.REQUEST_CODE_VPN_NOT_USED);
        assertEquals(app.getString(com.brarilia.vpn.R.string.notification_vpn_not_used_content),
                shadowOf(reminder).getContentText().toString());
        // The reminder carries exactly one action button.
        assertEquals(1, reminder.actions.length);
    }

    @Test
    public void aPostponedReminderIsLiftedInsteadOfShown() {
        // With the postponed flag set, the same four-day gap shows no reminder and the flag is
        // removed, so a later alarm no longer sees it.
        prefs.edit().putBoolean(ThemeHelper.KEY_REMINDER_POSTPONED, true).commit();

        alarm(4);

        assertNull(shadowOf(notifications).getNotification(NotificationActionReceiver.REQUEST_CODE_VPN_NOT_USED));
        assertFalse(prefs.contains(ThemeHelper.KEY_REMINDER_POSTPONED));
    }
}
