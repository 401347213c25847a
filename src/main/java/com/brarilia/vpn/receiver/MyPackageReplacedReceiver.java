/*
 * Passes every broadcast it receives, whatever its action, to AppUpdateHandler.handleUpdate with
 * the receiver's context.
 */
package com.brarilia.vpn.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.modules.common.util.AppUpdateHandler;

public class MyPackageReplacedReceiver extends BroadcastReceiver {
    public static final String TAG = "com.brarilia.vpn.receiver.MyPackageReplacedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent is never read, so any broadcast routed to this receiver runs the update
        // handling.
        AppUpdateHandler.handleUpdate(context);
    }
}
