// Stand-in for ics-openvpn (not served): see stubs/java/de/blinkt/openvpn/core/VpnStatus.java.
package de.blinkt.openvpn.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The engine service's own binder interface (AIDL in the library; in-process only here). */
public interface IOpenVPNServiceInternal extends IInterface {

    boolean protect(int fd) throws RemoteException;

    void userPause(boolean pause) throws RemoteException;

    boolean stopVPN(boolean replaceConnection) throws RemoteException;

    void addAllowedExternalApp(String packageName) throws RemoteException;

    boolean isAllowedExternalApp(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNServiceInternal {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.core.IOpenVPNServiceInternal";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The interface behind a binder of this process, or null. */
        public static IOpenVPNServiceInternal asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IOpenVPNServiceInternal ? (IOpenVPNServiceInternal) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
