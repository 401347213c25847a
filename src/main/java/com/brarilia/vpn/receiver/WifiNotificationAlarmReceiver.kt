/*
 * Schedules and handles a one-shot reminder alarm for a VPN that has gone unused. setAlarm hands
 * AlarmManager a broadcast PendingIntent aimed back at this receiver, set to fire after the
 * postpone-day interval. When it fires, onReceive reads the stored last-usage time and may post a
 * notification. Its tap and action button send the positive action to NotificationActionReceiver,
 * and dismissing it sends the negative one. When ThemeHelper says no reminder should show, the
 * reminder state is reset instead.
 */
package com.brarilia.vpn.receiver

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.brarilia.vpn.R
import com.brarilia.vpn.common.VpnNotifications
import com.brarilia.vpn.util.BrariliaVpnPrefs
import com.brarilia.vpn.util.ThemeHelper
import com.brarilia.vpn.util.TimeUtils
import com.brarilia.vpn.util.postpone.PostponeHelper
import java.util.concurrent.TimeUnit

class WifiNotificationAlarmReceiver : BroadcastReceiver() {
    companion object {
        const val ACTION_NOTIF_ALARM_VPN_NOT_USED = "android.brarilia.vpn.postponed.NotificationAlarmVpnNotUsed"

        private val TAG = WifiNotificationAlarmReceiver::class.java.simpleName

        /** Sets the reminder's alarm [ThemeHelper.getPostponeDays] days from now, in place of one set before. */
        fun setAlarm(context: Context) {
            val intent = Intent(ACTION_NOTIF_ALARM_VPN_NOT_USED).setClass(context, WifiNotificationAlarmReceiver::class.java)
            // Request code 0, the same action and the same class make this match any earlier
            // alarm's PendingIntent, so AlarmManager.set replaces that alarm rather than adding a
            // second one.
            val alarm = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + TimeUtils.toMillis(TimeUnit.DAYS, ThemeHelper.getPostponeDays()), alarm)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (ACTION_NOTIF_ALARM_VPN_NOT_USED == intent.action) {
            val lastUsage = BrariliaVpnPrefs.getLastVpnUsage(context)

            // A zero timestamp means no usage was ever stored, so there is nothing to remind
            // about.
            if (lastUsage == 0L) { //The vpn was never used
                return
            }

            if (ThemeHelper.shouldShowReminder(context)) {
                val diff = System.currentTimeMillis() - lastUsage
                // With a postpone interval of 7 days, a last usage 3 days ago gives a diff below
                // the threshold and no notification. A last usage 8 days ago passes.
                if (diff >= TimeUtils.toMillis(TimeUnit.DAYS, ThemeHelper.getPostponeDays())) {
                    PostponeHelper()

                    val activateIntent = Intent(NotificationActionReceiver.ACTION_VPN_NOT_USED_POSITIVE).setClass(context, NotificationActionReceiver::class.java)
                    // Both action PendingIntents use request code 0 but differ by action, so they
                    // stay distinct. FLAG_CANCEL_CURRENT replaces any older one with the same
                    // action.
                    val activateContentIntent = PendingIntent.getBroadcast(context, 0, activateIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    val deleteIntent = Intent(NotificationActionReceiver.ACTION_VPN_NOT_USED_NEGATIVE).setClass(context, NotificationActionReceiver::class.java)
                    val deleteContentIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                    val title = context.getString(R.string.app_name)
                    val content = context.getString(R.string.notification_vpn_not_used_content)
                    val contentButton = context.getString(R.string.notification_vpn_not_used_content_button)
                    val action = NotificationCompat.Action.Builder(R.drawable.ic_notification_activate, contentButton, activateContentIntent).build()

                    val builder = NotificationCompat.Builder(context, VpnNotifications.getChannelId(context))
                            .setTicker(title)
                            .setColor(ContextCompat.getColor(context, R.color.color_text_global))
                            .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher))
                            .setSmallIcon(R.drawable.ic_notification)
                            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
                            .setContentTitle(title)
                            .setContentText(content)
                            .setContentIntent(activateContentIntent)
                            .setDeleteIntent(deleteContentIntent)
                            .addAction(action)
                            .setAutoCancel(true)

                    val manager = NotificationManagerCompat.from(context)
                    // Reusing this constant as the notification id makes a repeat post replace the
                    // existing notification instead of stacking a new one.
                    manager.notify(NotificationActionReceiver.REQUEST_CODE_VPN_NOT_USED, builder.build())
                }
            } else {
                // Runs only for the alarm action when a usage timestamp exists, whether or not
                // enough time has passed.
                ThemeHelper.resetReminder(context)
            }
        }
    }
}
