package com.brarilia.common.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.brarilia.common.database.Settings;

/**
 * GCM token of this install: starts its registration, keeps it in the encrypted settings and tells
 * the current listener how the registration ended.
 */
public class GCMRegistration {

    private static final String TAG = GCMRegistration.class.getSimpleName();
    private static GCMRegistration INSTANCE;

    private RegistrationListener mListener;

    public interface RegistrationListener {
        void onRegistered(Context context, String gcmId);

        void onError(Context context, String message);
    }

    public static synchronized GCMRegistration getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GCMRegistration();
        }
        return INSTANCE;
    }

    /**
     * Starts GCMRegisterService; the listener (may be null) hears how it ended.
     */
    public void register(Context context, RegistrationListener listener) {
        mListener = listener;
        context.startService(new Intent(context, GCMRegisterService.class));
    }

    public String getGCMId() {
        return Settings.readGCMId();
    }

    public void updateStoredGCMId(String gcmId) {
        Settings.writeGCMId(gcmId);
    }

    public void onRegistered(Context context, String gcmId) {
        Log.d(TAG, "onRegistered");
        if (mListener != null) {
            mListener.onRegistered(context, gcmId);
        }
    }

    public void onError(Context context, String message) {
        Log.e(TAG, "onError " + message);
        if (mListener != null) {
            mListener.onError(context, message);
        }
    }
}
