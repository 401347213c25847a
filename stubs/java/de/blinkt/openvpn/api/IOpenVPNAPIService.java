// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.List;

/**
 * The external API of the engine (AIDL in the library, with this app's additions saveVPNProfile and
 * VpnProfileConfig; in-process only here).
 */
public interface IOpenVPNAPIService extends IInterface {

    List<APIVpnProfile> getProfiles() throws RemoteException;

    void startProfile(String profileUUID) throws RemoteException;

    APIVpnProfile addNewVPNProfile(String name, boolean userEditable, String config) throws RemoteException;

    void removeProfile(String profileUUID) throws RemoteException;

    /** Writes the server and credentials into the stored profile. */
    void saveVPNProfile(String profileUUID, VpnProfileConfig config) throws RemoteException;

    /** null when the VPN permission is granted, else the intent that asks for it. */
    Intent prepareVPNService() throws RemoteException;

    void disconnect() throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    void unregisterStatusCallback(IOpenVPNStatusCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNAPIService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNAPIService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenVPNAPIService ? (IOpenVPNAPIService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
