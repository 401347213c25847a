/*
 * Runs a started foreground service that watches connectivity changes through a
 * WifiConnectionReceiver. A start intent without STOP_SERVICE_ACTION posts the monitoring
 * notification and registers the receiver, guarded by the static serviceRunning flag. A
 * STOP_SERVICE_ACTION intent stops the service, and onDestroy then unregisters the receiver. Other
 * code reads and sets the static flags through the Companion accessors, and because the flags live
 * in process memory, they reset to false whenever the process is recreated.
 */
package com.brarilia.vpn.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;

import com.brarilia.vpn.R;
import com.brarilia.vpn.common.VpnNotifications;
import com.brarilia.vpn.receiver.WifiConnectionReceiver;
import com.brarilia.vpn.wifimanagement.ui.WifiManagementActivity;

import timber.log.Timber;

public final class AppMonitoringService extends Service {

    public static final AppMonitoringCompanion Companion = new AppMonitoringCompanion();
    public static final int FOREGROUND_SERVICE = 12;
    /**
     * This field is not final, so getStopServiceAction and the check in onStartCommand read
     * whatever value it holds at the time of the call.
     */
    public static String STOP_SERVICE_ACTION = "AppMonitoringService.STOP_SERVICE_ACTION";

    /**
     * Stays null until a start registers it, which is why onDestroy checks it before
     * unregistering.
     */
    public WifiConnectionReceiver wifiConnectionReceiver;

    /**
     * Set if wifi receiver is active.
     */
    public static boolean wifiReceiverActive = false;

    public static boolean serviceRunning = false;

    /**
     * Set while the connectivity broadcast that registering the receiver delivers at once is still due.
     */
    public static boolean isTriggeredFromRegisterAction = false;

    /**
     * Called only after SDK_INT >= O checks in this file. notify and startForeground both use
     * NOTIFICATION_ID, so the second call replaces the notification instead of adding another.
     */
    @SuppressLint("NewApi")
    public final void initForegroundServiceAndroidN() {
        Notification notification = Companion.createNotification(this);
        NotificationManager mNotificationManager = VpnNotifications.getNotificationManager(this);
        mNotificationManager.notify(VpnNotifications.NOTIFICATION_ID, notification);
        startForeground(VpnNotifications.NOTIFICATION_ID, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind");
        // Returning null means the service cannot be bound; it runs only through start requests.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // On the first start this posts the notification here and again in onStartCommand; both
        // use the same id, so the second post replaces the first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            initForegroundServiceAndroidN();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (wifiConnectionReceiver != null) {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // hence the null check.
            unregisterReceiver(wifiConnectionReceiver);
        }
        serviceRunning = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Timber.d("onStartCommand");

        // A null intent, as on a START_STICKY restart, counts as a start request.
        if (intent == null || !STOP_SERVICE_ACTION.equals(intent.getAction())) {
            // A second start while the service is running skips this block, so it does not
            // register a second receiver.
            if (!serviceRunning) {
                Timber.d("onStartCommand, register broadcast receiver for WIFI");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    initForegroundServiceAndroidN();
                }
                serviceRunning = true;
                wifiReceiverActive = true;
                wifiConnectionReceiver = new WifiConnectionReceiver();
                // Set before registerReceiver so the flag is already true when that immediate
                // first delivery arrives.
                isTriggeredFromRegisterAction = true;
                registerReceiver(wifiConnectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } else {
            Timber.d("onStartCommand, STOP_SERVICE_ACTION");
            stopForeground(true);
            stopSelf();
            // onDestroy clears this flag too; setting it here makes isRunning return false right
            // away.
            serviceRunning = false;
        }
        return START_STICKY;
    }

    /**
     * Accessors for the service state and its foreground notification.
     */
    public static final class AppMonitoringCompanion {

        private AppMonitoringCompanion() {

        }

        public final boolean isRunning() {
            return AppMonitoringService.serviceRunning;
        }

        public final String getStopServiceAction() {
            return AppMonitoringService.STOP_SERVICE_ACTION;
        }

        public final boolean getWifiReceiverActive() {
            return AppMonitoringService.wifiReceiverActive;
        }

        public final void setWifiReceiverActive(boolean receiverActive) {
            AppMonitoringService.wifiReceiverActive = receiverActive;
        }

        public final Notification createNotification(Context context) {
            // FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent for request code 0,
            // and FLAG_IMMUTABLE states its mutability, which Android 12 and later require.
            PendingIntent clickIntent =
                    PendingIntent.getActivity(context, 0,
                            new Intent(context, WifiManagementActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            String contentText = context.getString(R.string.notification_subtitle);

            return VpnNotifications.createNotification(
                            contentText,
                            "",
                            true, 0L,
                            clickIntent,
                            null,
                            R.drawable.notification_icon,
                            context,
                            true, false);
        }
    }
}
