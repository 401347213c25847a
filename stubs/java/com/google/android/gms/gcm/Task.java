// Stand-in for GCM Network Manager (play-services-gcm, not served): see GcmNetworkManager.
package com.google.android.gms.gcm;

/** A task for a GcmTaskService: the service that runs it, its tag and the network it needs. */
public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;

    final String serviceName;
    final String tag;
    final int requiredNetwork;

    Task(String serviceName, String tag, int requiredNetwork) {
        this.serviceName = serviceName;
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
    }
}
