/*
 * Fetches a GCM token for the configured sender id and hands it to the GCMRegistration singleton,
 * the server registration call and EventBus subscribers. Work runs on the IntentService worker
 * thread, one intent at a time. An empty sender id stops the work with only an error log. An
 * IOException inside the try clears the stored id and reports the message through onError.
 */
package com.brarilia.common.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.brarilia.common.authentication.Authentication;
import com.brarilia.common.database.Settings;
import com.google.android.gms.iid.InstanceID;

import de.greenrobot.event.EventBus;

import java.io.IOException;

/**
 * Fetches a GCM token, stores it and sends the registration id to the server.
 */
@Deprecated
public class GCMRegisterService extends IntentService {

    private static final String TAG = GCMRegisterService.class.getName();

    public GCMRegisterService() {
        super("GCMRegisterService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        final GCMRegistration gcmRegistration = GCMRegistration.getInstance();

        try {
            final String gcmSenderId = Settings.getGcmSenderId();

            // TextUtils.isEmpty treats both null and "" as missing, so neither reaches
            // InstanceID.getToken.
            if (TextUtils.isEmpty(gcmSenderId)) {
                Log.e(TAG, "Unable to register GCM, gcmSenderId not specified");
                return;
            }

            InstanceID instanceID = InstanceID.getInstance(this);
            String token = instanceID.getToken(gcmSenderId, "GCM", null);
            Log.d(TAG, "onHandleIntent token=" + token);

            gcmRegistration.updateStoredGCMId(token);
            gcmRegistration.onRegistered(getApplicationContext(), token);

            Authentication.sendRegistrationIdToServer(this, null, null);
            EventBus.getDefault().post(new UpdateGcmRegIdEvent());

        } catch (IOException e) {
            // Writing an empty string replaces any earlier token, so a failed fetch leaves no
            // stale id stored.
            gcmRegistration.updateStoredGCMId("");
            gcmRegistration.onError(getApplicationContext(), e.getMessage());
        }
    }
}
