/*
 * Runs as a Google Play Services GCM task service that asks PurchaseSupport to try registering
 * network-change handling, using the application context.
 */
package com.brarilia.vpn.service;

import com.brarilia.vpn.util.PurchaseSupport;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

public class TryRegisterNetworkChangeService extends GcmTaskService {
    public static final String TAG = "TryRegisterNetworkChangeService";
    public static final String WIFI_CONNECTED_TASK_TAG = "WIFI_CONNECTED";

    /**
     * Always returns RESULT_SUCCESS, whatever the registration attempt does.
     */
    @Override
    public int onRunTask(TaskParams taskParams) {
        PurchaseSupport.Companion.tryRegisterNetworkChange(getApplicationContext());
        return RESULT_SUCCESS;
    }
}
