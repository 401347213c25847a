package com.brarilia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.modules.common.util.AppUpdateHandler;
import com.brarilia.oauth2.utils.DeviceInfo;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
    public static final String TAG = "com.brarilia.vpn.receiver.MyPackageReplacedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = "onReceive own application updated to " + DeviceInfo.getAppVersion(context);
        // The intent is not read; all work is delegated to AppUpdateHandler on the receiver's main
        // thread.
        AppUpdateHandler.handleUpdate(context);
    }
}
