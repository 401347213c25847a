/*
 * Runs the OpenVPN connection and keeps the rest of the app in step with it. Each state change is
 * broadcast, posted on the event bus and shown in a foreground notification. onStartCommand picks
 * the profile, registers this service as a state and byte-count listener, and starts the OpenVPN
 * thread. updateState then sets the connected flag and connect time. updateByteCount reads those
 * to meter the license's stored traffic plus this session's bytes against the license limit.
 * Reaching the limit starts one TrafficLimitTask, which holds this service and can end the
 * connection through stopVpn. onRevoke adds the session's bytes to the stored total before
 * stopping.
 */
package com.brarilia.vpn.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.brarilia.vpn.R;
import com.brarilia.vpn.common.TrafficLimitTask;
import com.brarilia.vpn.common.VpnNotifications;
import com.brarilia.vpn.eventbus.VpnStatusEvent;
import com.brarilia.vpn.ui.main.Navigator;
import com.brarilia.vpn.util.LicenseType;
import com.brarilia.vpn.util.PurchaseSupport;
import com.brarilia.vpn.util.VpnUtil;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import de.greenrobot.event.EventBus;
import timber.log.Timber;

public class BrariliaOpenVpnService extends OpenVPNService {
    public static final String TAG = BrariliaOpenVpnService.class.getSimpleName();
    /**
     * Despite its name this is one mebibyte, 1024 * 1024 = 1,048,576 bytes; for example 155 * BYTE
     * = 162,529,280 bytes.
     */
    public static final long BYTE = 1024 * 1024;
    /**
     * Each G/L pair sits 5 MiB above and below 150, 200 and 250 MiB respectively.
     */
    public static final long FIRST_LIMIT_TRAFFIC_G = 155 * BYTE;
    public static final long FIRST_LIMIT_TRAFFIC_L = 145 * BYTE;
    public static final long SECOND_LIMIT_TRAFFIC_G = 205 * BYTE;
    public static final long SECOND_LIMIT_TRAFFIC_L = 195 * BYTE;
    public static final long THIRD_LIMIT_TRAFFIC_G = 255 * BYTE;
    public static final long THIRD_LIMIT_TRAFFIC_L = 245 * BYTE;
    public static final String SHOW_RATE_DIALOG_FOR_TRAFFIC_LIMIT = "show_rate_dialog_for_traffic";
    public static final String SHOW_RATE_DIALOG_TRAFFIC = "show_rate_dialog_traffic";
    /**
     * Static, so one value is shared by every instance of the service.
     */
    public static VpnUtil.Action defaultAction = VpnUtil.Action.MANUALLY;
    /**
     * Profile shown in notifications, set on every onStartCommand; mProfile, set later in that
     * method, is the one actually started.
     */
    public VpnProfile profile;

    /**
     * Handed out by onBind only for the START_SERVICE action.
     */
    public final IBinder binder = new LocalBinder();
    /**
     * Set each time LEVEL_CONNECTED is reported and passed to the notification as its time.
     */
    public long connectedAt;
    /**
     * Gates updateByteCount, so bytes are metered only between a LEVEL_CONNECTED report and the
     * next non-input, non-auth-failure state.
     */
    public boolean connected = false;

    /**
     * Every status change is broadcast and told to the app's screens first. Waiting-for-input and
     * auth-failure then return early, so they leave the connected flag and the notification as they
     * were.
     */
    @Override
    public void updateState(String newState, String logmessage,
                  final int localizedResId,
                  VpnStatus.ConnectionStatus level) {
        Timber.d("updateState state "
               + newState + " ConnectionStatus " + level);

        // broadcast the status to interested receivers
        Intent stateIntent = new Intent();
        stateIntent.setAction("com.brarilia.openvpnwrapper.VPN_STATUS");
        stateIntent.putExtra("status", level.toString());
        stateIntent.putExtra("detailstatus", newState);
        // Only receivers holding ACCESS_NETWORK_STATE get this broadcast.
        sendBroadcast(stateIntent, Manifest.permission.ACCESS_NETWORK_STATE);
        EventBus.getDefault().post(new VpnStatusEvent());

        if (level == VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT) {
            return;
        }

        if (level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED) {
            VpnUtil.INSTANCE.handleAuthFailure(this, this);
            return;
        }

        // Any other level, such as LEVEL_NOTCONNECTED or LEVEL_NONETWORK, clears the flag, which
        // stops traffic metering.
        connected = false;
        if (level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            connected = true;
            connectedAt = System.currentTimeMillis();
        }

        // The title is the last clean log line and the subtitle is the localized state text;
        // notificationOnly is false here, unlike the traffic updates.
        String message = getString(localizedResId);
        showNotification(VpnStatus.getLastCleanLogMessage(this), message, false,
                0, level, false);
    }

    /**
     * Clients binding with START_SERVICE get LocalBinder and so call this instance directly; other
     * bindings get the parent's binder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(START_SERVICE)) {
            return binder;
        } else {
            return super.onBind(intent);
        }
    }

    /**
     * When the system revokes VPN permission, the session's bytes are saved into the stored total
     * before the tunnel stops. For example, 100 MiB stored plus 20 MiB in the session stores 120
     * MiB. sessionTraffic is then zeroed so the same bytes are not added again.
     */
    @Override
    public void onRevoke() {
        LicenseType licenseType = LicenseType.Companion.getInstance(getApplicationContext());
        long resultBwTotal = licenseType.getStoredTraffic() + licenseType.sessionTraffic;
        Timber.i(
                "applyNewTraffic " + resultBwTotal);
        licenseType.putLong(LicenseType.VPN_TRAFFIC_USED, resultBwTotal);
        licenseType.sessionTraffic = 0L;
        VpnStatus.logError(de.blinkt.openvpn.R.string.permission_revoked);
        mManagement.stopVPN(false);
        endVpnService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Fills the display profile from the intent's UUID extra, or else from the last connected
        // profile.
        if (intent != null && intent.hasExtra(getPackageName() + ".profileUUID")) {
            profile = ProfileManager.get(this,
                    intent.getStringExtra(getPackageName() + ".profileUUID"));
        } else {
            profile = ProfileManager.getLastConnectedProfile(this, false);
        }

        boolean showNotification = false;
        // The extra can only turn always-visible on; a missing or false extra leaves the earlier
        // setting.
        if (intent != null && intent.getBooleanExtra(ALWAYS_SHOW_NOTIFICATION, false)) {
            showNotification = true;
        }

        if (showNotification) {
            mNotificationAlwaysVisible = true;
        }
        // Listeners are registered before the action checks, so pause, resume and bind-only
        // intents register them too.
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        guiHandler = new Handler(getMainLooper());

        // Pause and resume only pass the request to the device state receiver, if there is one,
        // and start no connection.
        if (intent != null && PAUSE_VPN.equals(intent.getAction())) {
            if (mDeviceStateReceiver != null) {
                mDeviceStateReceiver.userPause(true);
            }
            return START_NOT_STICKY;
        } else if (intent != null && RESUME_VPN.equals(intent.getAction())) {
            if (mDeviceStateReceiver != null) {
                mDeviceStateReceiver.userPause(false);
            }
            return START_NOT_STICKY;
        } else if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return START_NOT_STICKY;
        }

        // Asks the system to restart the service with this same intent if it is killed.
        if (intent != null && START_SERVICE_STICKY.equals(intent.getAction())) {
            return START_REDELIVER_INTENT;
        }

        // Extract information from the intent.
        if (intent != null && intent.hasExtra(getPackageName() + ".profileUUID")) {
            String profileUUID = intent.getStringExtra(getPackageName() + ".profileUUID");
            int profileVersion = intent.getIntExtra(getPackageName() + ".profileVersion", 0);

            // mProfile is the profile startOpenVPN runs, so a UUID that no longer matches a stored
            // profile ends here.
            mProfile = ProfileManager.get(this, profileUUID);
            // A profile deleted since the intent was made leaves nothing to run either.
            if (mProfile == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }
            // On API 25 and above, records use of this profile's launcher shortcut.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                if (mProfile != null) {
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                    shortcutManager.reportShortcutUsed(mProfile.getUUIDString());
                }
            }
        } else {
            // With no UUID, for example after a restart with a null intent, the service resumes
            // the last connected profile.
            mProfile = ProfileManager.getLastConnectedProfile(this, false);
            VpnStatus.logInfo(de.blinkt.openvpn.R.string.service_restarted);

            if (mProfile == null) {
                stopSelf(startId);
                return START_NOT_STICKY;
            }

            mProfile.checkForRestart(this);

            mProfile.getStartServiceIntent(this);
        }

        // The connection runs on its own thread so onStartCommand returns without blocking the
        // main thread.
        Thread vpnThread = new Thread(this::startOpenVPN);
        vpnThread.start();

        ProfileManager.setConnectedVpnProfile(this, mProfile);
        // Sticky only when needUserPWInput returns 0; otherwise the system will not recreate the
        // service after it is killed.
        if (mProfile.needUserPWInput(true) == 0) {
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops the running connection (the traffic limit was reached).
     */
    public void stopVpn() {
        // Without a management interface there is no connection to stop, so the service is ended
        // directly.
        if (mManagement != null) {
            mManagement.stopVPN(false);
        } else {
            endVpnService();
        }
    }

    /**
     * Lets in-process clients, such as code that holds the result of onBind, reach this service
     * object.
     */
    public class LocalBinder extends Binder {
        public BrariliaOpenVpnService getService() {
            // Return this instance so clients can call public methods
            return BrariliaOpenVpnService.this;
        }
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
        // Counts that arrive while not connected are ignored and leave sessionTraffic as it was.
        if (!connected) {
            return;
        }

        LicenseType licenseType = LicenseType.Companion.getInstance(getApplicationContext());

        String subtext;
        long storedTraffic = licenseType.getStoredTraffic();
        // in and out are used as this session's running totals, so sessionTraffic is replaced on
        // each call, not added to.
        long sessionTraffic = in + out;
        long resultTrafficTotal = storedTraffic + sessionTraffic;
        licenseType.sessionTraffic = sessionTraffic;
        long limitTraffic = licenseType.getTrafficLimit();

        // A limit of 0 or below counts as unlimited.
        if (limitTraffic > 0) {
            // For example, a 150 MiB limit with 140 MiB stored and 10 MiB in the session gives 150
            // ≥ 150, so the limit is reached.
            if (resultTrafficTotal >= limitTraffic) {
                // limit reached: start the limit task once, afterwards only flag traffic beyond the tolerated bound
                Context applicationContext = getApplicationContext();
                // The null check starts the task only once; later calls past the limit only set
                // limitBoundExceeded once the total goes past the limit plus BOUND_TRAFFIC_LIMIT.
                if (licenseType.limitThread == null) {
                    licenseType.limitBoundExceeded = false;
                    licenseType.limitThread = new Thread(new TrafficLimitTask(licenseType, this, applicationContext));
                    licenseType.limitThread.start();
                } else if (resultTrafficTotal > licenseType.getTrafficLimit() + LicenseType.BOUND_TRAFFIC_LIMIT) {
                    licenseType.limitBoundExceeded = true;
                }
                // Once the limit is reached the notification is no longer updated with traffic
                // text.
                return;
            } else {
                // For example, a 150 MiB limit with a 120 MiB total shows 30 MiB remaining.
                String trafficRemaining = PurchaseSupport.Companion.formatTraffic(limitTraffic - resultTrafficTotal, false);
                subtext = getString(R.string.traffic_notification_description_limited, trafficRemaining);
            }
        } else {
            subtext = getString(R.string.traffic_notification_description_unlimited);
        }

        Timber.d("Update byte count");
        // Passing connectedAt keeps the notification's time at the moment of connecting, not the
        // latest update.
        showNotification(subtext, null, true, connectedAt, VpnStatus.ConnectionStatus.LEVEL_CONNECTED, false);
    }


    /**
     * Builds and posts the single VPN notification with an icon chosen from the status, then keeps
     * the service in the foreground with it.
     */
    public void showNotification(String title, String subTitle,
                                 boolean notificationOnly, long when,
                                 VpnStatus.ConnectionStatus status, Boolean alwaysVisible) {
        Intent intent = Navigator.Companion.getMainIntent(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and above.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        VpnProfile profileToDisplay = this.profile;

        // icon chosen by the status
        int iconForStatus;
        switch (status) {
            case LEVEL_CONNECTED:
                iconForStatus = R.drawable.ic_stat_vpn;
                break;
            case LEVEL_VPNPAUSED:
                iconForStatus = android.R.drawable.ic_media_pause;
                break;
            case LEVEL_CONNECTING_SERVER_REPLIED:
                iconForStatus = R.drawable.ic_stat_vpn_empty_halo;
                break;
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case UNKNOWN_LEVEL:
                iconForStatus = R.drawable.ic_stat_vpn_outline;
                break;
            case LEVEL_NONETWORK:
            case LEVEL_NOTCONNECTED:
            case LEVEL_WAITING_FOR_USER_INPUT:
                iconForStatus = R.drawable.ic_stat_vpn_offline;
                break;
            default:
                iconForStatus = R.drawable.ic_stat_vpn;
                break;
        }
        Notification notification =
                VpnNotifications.createNotification(title, subTitle, notificationOnly, when,
                        contentIntent, profileToDisplay, iconForStatus, this,
                        false, alwaysVisible);
        NotificationManager notificationManager = VpnNotifications.getNotificationManager(this);
        // A not-connected status replaces the notification just built with the one from
        // AppMonitoringService.
        if (status == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            notification = AppMonitoringService.Companion.createNotification(this);
        }
        notificationManager.notify(VpnNotifications.NOTIFICATION_ID, notification);
        // The same ID is used for notify and startForeground, so each call replaces the earlier
        // notification and keeps the service in the foreground.
        startForeground(VpnNotifications.NOTIFICATION_ID, notification);
    }
}
