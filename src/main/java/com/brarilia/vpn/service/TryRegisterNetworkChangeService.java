package com.brarilia.vpn.service;

import c.c.a.a.h.d_2;

import com.brarilia.vpn.util.PurchaseSupport;
import com.google.android.gms.gcm.GcmTaskService;

public class TryRegisterNetworkChangeService extends GcmTaskService {
    public static final String TAG = "TryRegisterNetworkChangeService";
    public static final String WIFI_CONNECTED_TASK_TAG = "WIFI_CONNECTED";

    /**
     * Always returns 0, whatever the registration attempt does.
     */
    @Override
    public int a(d_2 taskParams) {
        PurchaseSupport.Companion.tryRegisterNetworkChange(getApplicationContext());
        return 0;
    }
}
