// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.api;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.ExternalAppDatabase;
import de.blinkt.openvpn.core.IOpenVPNServiceInternal;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The service behind {@link IOpenVPNAPIService} (bound with that interface's name as action). Only
 * apps the engine service allowed may call it; states go to the registered callbacks on the main
 * thread.
 */
public class ExternalOpenVPNService extends Service implements VpnStatus.StateListener {
    private final List<IOpenVPNStatusCallback> callbacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IOpenVPNServiceInternal engine;
    private String lastProfileUUID;

    private final ServiceConnection engineConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            engine = IOpenVPNServiceInternal.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            engine = null;
        }
    };

    private final IOpenVPNAPIService.Stub binder = new IOpenVPNAPIService.Stub() {
        @Override
        public List<APIVpnProfile> getProfiles() {
            checkAllowed();
            List<APIVpnProfile> profiles = new ArrayList<>();
            for (VpnProfile profile : ProfileManager.getInstance(ExternalOpenVPNService.this).getProfiles()) {
                profiles.add(new APIVpnProfile(profile.getUUIDString(), profile.mName, profile.mUserEditable, profile.mProfileCreator));
            }
            return profiles;
        }

        @Override
        public void startProfile(String profileUUID) throws RemoteException {
            checkAllowed();
            VpnProfile profile = ProfileManager.get(ExternalOpenVPNService.this, profileUUID);
            if (profile == null) throw new RemoteException("Profile not found");
            lastProfileUUID = profileUUID;
            startService(profile.getStartServiceIntent(ExternalOpenVPNService.this));
        }

        @Override
        public APIVpnProfile addNewVPNProfile(String name, boolean userEditable, String config) throws RemoteException {
            checkAllowed();
            ConfigParser parser = new ConfigParser();
            VpnProfile profile;
            try {
                parser.parseConfig(new StringReader(config));
                profile = parser.convertProfile();
            } catch (IOException | ConfigParser.ConfigParseError e) {
                throw new RemoteException(e.getMessage());
            }
            profile.mName = name;
            profile.mUserEditable = userEditable;
            // The creator recorded is this service's own package, unlike the library, which
            // records the calling app's package.
            profile.mProfileCreator = getPackageName();
            ProfileManager manager = ProfileManager.getInstance(ExternalOpenVPNService.this);
            manager.addProfile(profile);
            manager.saveProfile(ExternalOpenVPNService.this, profile);
            return new APIVpnProfile(profile.getUUIDString(), profile.mName, profile.mUserEditable, profile.mProfileCreator);
        }

        @Override
        public void removeProfile(String profileUUID) {
            checkAllowed();
            VpnProfile profile = ProfileManager.get(ExternalOpenVPNService.this, profileUUID);
            if (profile != null) ProfileManager.getInstance(ExternalOpenVPNService.this).removeProfile(ExternalOpenVPNService.this, profile);
        }

        @Override
        public void saveVPNProfile(String profileUUID, VpnProfileConfig config) throws RemoteException {
            checkAllowed();
            VpnProfile profile = ProfileManager.get(ExternalOpenVPNService.this, profileUUID);
            if (profile == null) throw new RemoteException("Profile not found");
            profile.mServerName = config.server;
            profile.mUsername = config.userName;
            profile.mPassword = config.password;
            ProfileManager.getInstance(ExternalOpenVPNService.this).saveProfile(ExternalOpenVPNService.this, profile);
        }

        @Override
        public Intent prepareVPNService() {
            return VpnService.prepare(ExternalOpenVPNService.this);
        }

        @Override
        public void disconnect() throws RemoteException {
            checkAllowed();
            if (engine != null) engine.stopVPN(false);
        }

        @Override
        public void pause() throws RemoteException {
            checkAllowed();
            if (engine != null) engine.userPause(true);
        }

        @Override
        public void resume() throws RemoteException {
            checkAllowed();
            if (engine != null) engine.userPause(false);
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback callback) {
            checkAllowed();
            callbacks.add(callback);
            sendState(callback, VpnStatus.getLastState(), "", VpnStatus.getLastLevel());
        }

        @Override
        public void unregisterStatusCallback(IOpenVPNStatusCallback callback) {
            callbacks.remove(callback);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        VpnStatus.addStateListener(this);
        Intent intent = new Intent(this, OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        bindService(intent, engineConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        VpnStatus.removeStateListener(this);
        unbindService(engineConnection);
        super.onDestroy();
    }

    @Override
    public void updateState(String state, String logmessage, int localizedResId, VpnStatus.ConnectionStatus level) {
        for (IOpenVPNStatusCallback callback : callbacks) sendState(callback, state, logmessage, level);
    }

    private void sendState(IOpenVPNStatusCallback callback, String state, String message, VpnStatus.ConnectionStatus level) {
        final String uuid = lastProfileUUID;
        mainHandler.post(() -> {
            try {
                callback.newStatus(uuid, state, message, level.name());
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        });
    }

    private void checkAllowed() {
        // The check tests this service's own package name, so every call is judged the same way
        // whoever makes it, unlike the library, which looks up the calling app.
        if (!new ExternalAppDatabase(this).isAllowed(getPackageName())) {
            throw new SecurityException(getPackageName() + " may not use the OpenVPN API");
        }
    }
}
