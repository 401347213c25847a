// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The VPN service that runs a profile. Bound with {@link #START_SERVICE} it answers
 * {@link IOpenVPNServiceInternal}; started with a profile UUID it runs the engine on its own thread.
 */
public class OpenVPNService extends VpnService implements VpnStatus.StateListener, VpnStatus.ByteCountListener {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    public static final String START_SERVICE_STICKY = "de.blinkt.openvpn.START_SERVICE_STICKY";
    public static final String ALWAYS_SHOW_NOTIFICATION = "de.blinkt.openvpn.NOTIFICATION_ALWAYS_VISIBLE";
    public static final String PAUSE_VPN = "de.blinkt.openvpn.PAUSE_VPN";
    public static final String RESUME_VPN = "de.blinkt.openvpn.RESUME_VPN";
    public static final String NOTIFICATION_CHANNEL_BG_ID = "openvpn_bg";
    public static final String NOTIFICATION_CHANNEL_NEWSTATUS_ID = "openvpn_newstat";

    protected static boolean mNotificationAlwaysVisible = false;
    protected VpnProfile mProfile;
    protected DeviceStateReceiver mDeviceStateReceiver;
    protected OpenVPNManagement mManagement;
    protected Handler guiHandler;

    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean protect(int fd) {
            return OpenVPNService.this.protect(fd);
        }

        @Override
        public void userPause(boolean pause) {
            if (mDeviceStateReceiver != null) mDeviceStateReceiver.userPause(pause);
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return mManagement != null && mManagement.stopVPN(replaceConnection);
        }

        @Override
        public void addAllowedExternalApp(String packageName) {
            new ExternalAppDatabase(OpenVPNService.this).addApp(packageName);
        }

        @Override
        public boolean isAllowedExternalApp(String packageName) {
            return new ExternalAppDatabase(OpenVPNService.this).isAllowed(packageName);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) return mBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(ALWAYS_SHOW_NOTIFICATION, false)) mNotificationAlwaysVisible = true;
        VpnStatus.addStateListener(this);
        VpnStatus.addByteCountListener(this);
        guiHandler = new Handler(getMainLooper());

        if (intent != null && PAUSE_VPN.equals(intent.getAction())) {
            if (mDeviceStateReceiver != null) mDeviceStateReceiver.userPause(true);
            return START_NOT_STICKY;
        }
        if (intent != null && RESUME_VPN.equals(intent.getAction())) {
            if (mDeviceStateReceiver != null) mDeviceStateReceiver.userPause(false);
            return START_NOT_STICKY;
        }
        if (intent != null && START_SERVICE.equals(intent.getAction())) return START_NOT_STICKY;
        if (intent != null && START_SERVICE_STICKY.equals(intent.getAction())) return START_REDELIVER_INTENT;

        String uuidExtra = getPackageName() + ".profileUUID";
        if (intent != null && intent.hasExtra(uuidExtra)) {
            mProfile = ProfileManager.get(this, intent.getStringExtra(uuidExtra));
        } else {
            mProfile = ProfileManager.getLastConnectedProfile(this, false);
            VpnStatus.logInfo(R.string.service_restarted);
        }
        if (mProfile == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        mProfile.checkForRestart(this);
        new Thread(this::startOpenVPN, "OpenVPNProcessThread").start();
        ProfileManager.setConnectedVpnProfile(this, mProfile);
        return mProfile.needUserPWInput(true) == 0 ? START_STICKY : START_NOT_STICKY;
    }

    /**
     * The engine: stops a running connection, resolves the profile's server and, with the credentials
     * the profile needs, reports the connection as made.
     */
    protected void startOpenVPN() {
        VpnProfile profile = mProfile;
        if (mManagement != null) mManagement.stopVPN(true);
        VpnStatus.updateStateString("RESOLVE", "", R.string.state_resolve, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        InetAddress server;
        try {
            server = InetAddress.getByName(profile.mServerName);
        } catch (UnknownHostException e) {
            VpnStatus.logError("Cannot resolve host address: " + profile.mServerName);
            VpnStatus.updateStateString("NOPROCESS", "No process running.", R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            endVpnService();
            return;
        }
        if (profile.needUserPWInput(false) != 0) {
            VpnStatus.updateStateString("AUTH_FAILED", "", R.string.state_auth_failed, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
            VpnStatus.updateStateString("NOPROCESS", "No process running.", R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            endVpnService();
            return;
        }
        // No OpenVPN process or management connection is started here; StandInManagement only
        // reports states through VpnStatus.
        mManagement = new StandInManagement();
        // Unlike the library, the receiver is never registered for network or screen broadcasts,
        // so only userPause calls reach it.
        mDeviceStateReceiver = new DeviceStateReceiver(mManagement);
        VpnStatus.updateStateString("CONNECTED", "SUCCESS," + server.getHostAddress() + "," + profile.mServerPort,
                R.string.state_connected, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
    }

    /** Stops listening and stops the service. */
    public synchronized void endVpnService() {
        mManagement = null;
        mDeviceStateReceiver = null;
        VpnStatus.removeStateListener(this);
        VpnStatus.removeByteCountListener(this);
        ProfileManager.setConnectedVpnProfileDisconnected(this);
        if (!mNotificationAlwaysVisible) stopForeground(true);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        VpnStatus.logError(R.string.permission_revoked);
        if (mManagement != null) mManagement.stopVPN(false);
        endVpnService();
    }

    /** The library posts its status notification here; the stand-in shows none. */
    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
    }

    @Override
    public void updateByteCount(long in, long out, long diffIn, long diffOut) {
    }

    /** The running engine's controls. */
    private final class StandInManagement implements OpenVPNManagement {
        private boolean running = true;

        @Override
        public void pause(PauseReason reason) {
            if (!running) return;
            VpnStatus.updateStateString("USERPAUSE", reason.name(), R.string.state_userpause, VpnStatus.ConnectionStatus.LEVEL_VPNPAUSED);
        }

        @Override
        public void resume() {
            if (!running) return;
            VpnStatus.updateStateString("CONNECTED", "SUCCESS", R.string.state_connected, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        }

        @Override
        public boolean stopVPN(boolean replaceConnection) {
            if (!running) return false;
            running = false;
            VpnStatus.updateStateString("EXITING", "", R.string.state_exiting, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            VpnStatus.updateStateString("NOPROCESS", "No process running.", R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            if (!replaceConnection) endVpnService();
            return true;
        }
    }
}
