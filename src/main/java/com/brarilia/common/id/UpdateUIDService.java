/*
 * Schedules and runs a one-off background job that sends the locally stored identifier to the
 * backend's device record and saves the device id the server returns. scheduleUpdate queues the
 * job through FirebaseJobDispatcher. When the job runs, onRunJob hands the application context to
 * updateUID, which reads the server device id from Settings and the local id from shared
 * preferences, then sends a blocking PUT through the shared request queue. On success it clears
 * older identifiers and posts an event; each failure path asks the dispatcher to retry.
 */
package com.brarilia.common.id;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.brarilia.common.backend.Backend;
import com.brarilia.common.backend.oe.OeRequest;
import com.brarilia.common.backend.oe.OeRequestQueue;
import com.brarilia.common.database.Settings;
import com.brarilia.common.events.ServerUIDUpdatedEvent;
import com.brarilia.common.id.models.UidUpdatePayload;
import com.brarilia.common.id.models.UidUpdateResponse;
import com.brarilia.common.utils.AccessTokenUtil;
import com.brarilia.common.utils.SharedPreferencesUtilities;
import com.firebase.jobdispatcher.Constraint;
import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.Lifetime;
import com.firebase.jobdispatcher.SimpleJobService;
import com.firebase.jobdispatcher.Trigger;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UpdateUIDService extends SimpleJobService {

    private static final String JOB_UPDATE_UID_TAG = "update_uid_service_tag";
    private static final String TAG = UpdateUIDService.class.getSimpleName();
    /**
     * Filled in order with the base URL, the server device id and the access token.
     */
    private static final String DEVICES_ENDPOINT = "%sdevices/%s?access_token=%s";
    /**
     * A stored server id equal to this is treated as missing, so the update is retried rather than
     * sent.
     */
    private static final String INVALID_SERVER_ID = "0";

    public static void scheduleUpdate(Context context) {
        Log.d(TAG, "scheduleUpdate");

        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context));
        Job myJob = dispatcher.newJobBuilder()
                .setService(UpdateUIDService.class)
                .setTag(JOB_UPDATE_UID_TAG)
                .setLifetime(Lifetime.FOREVER)
                .setRecurring(false)
                .setTrigger(Trigger.executionWindow(0, 30))
                .setReplaceCurrent(true)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build();

        dispatcher.mustSchedule(myJob);
    }

    @Override
    public int onRunJob(JobParameters jobParameters) {
        int result = updateUID(getApplicationContext());
        Log.d(TAG, "onRunJob result: " + result);

        return result;
    }

    private static int updateUID(Context context) {
        // Without Settings neither id can be read, so the job is rescheduled instead of failing.
        if(!Settings.isAvailable()) {
            return JobService.RESULT_FAIL_RETRY;
        }

        String serverDeviceId = Settings.readDeviceId();
        String currentId = SharedPreferencesUtilities.getString(context, HardwareIdentifiers.PREF_BRARILIA_ID);
        String accessToken = AccessTokenUtil.generateToken();
        // Each of the four values is needed to build the request, so any empty one means retrying
        // later.
        if(TextUtils.isEmpty(serverDeviceId) || TextUtils.isEmpty(currentId) || INVALID_SERVER_ID.equals(serverDeviceId) || TextUtils.isEmpty(accessToken)) {
            Log.e(TAG, "updateUID failed. serverDeviceId: " + serverDeviceId + ", currentId: " + currentId + ", accessToken: " + (TextUtils.isEmpty(accessToken) ? accessToken : "***"));
            return JobService.RESULT_FAIL_RETRY;
        }

        // The "/android" segment is stripped from the base URL, so a base of "X/android/" with id
        // 42 and token T gives "X/devices/42?access_token=T".
        String requestUrl = String.format(DEVICES_ENDPOINT, Backend.BACKEND_URL.replace("/android", ""), serverDeviceId, accessToken);
        Log.d(TAG, "updateUID requestUrl: " + requestUrl.replace(accessToken, "***"));

        UidUpdatePayload payload = new UidUpdatePayload(currentId);

        // The future serves as both the success and the error listener, so volley errors come out
        // of get() as ExecutionException.
        RequestFuture<UidUpdateResponse> future = RequestFuture.newFuture();
        OeRequest<UidUpdateResponse> oeRequest = new OeRequest<>(Request.Method.PUT,
                requestUrl,
                payload,
                UidUpdateResponse.class,
                future,
                future);

        OeRequestQueue.getInstance(context)
                .add(oeRequest);

        try {
            // Blocking is acceptable because SimpleJobService calls onRunJob off the main thread;
            // after 4 seconds a TimeoutException leads to a retry.
            UidUpdateResponse response = future.get(4000, TimeUnit.MILLISECONDS); // Block for response
            // A null response or an empty device id keeps the stored id but still counts as
            // success.
            if(response != null) {
                String receivedServerDeviceId = response.getDeviceId();
                if(!TextUtils.isEmpty(receivedServerDeviceId)) {
                    Log.d(TAG, String.format("serverDeviceId=%s receivedServerDeviceId=%s", serverDeviceId, receivedServerDeviceId));
                    Settings.saveDeviceId(receivedServerDeviceId);
                }
            }

            // Old identifiers are cleared only after the server has accepted the new one.
            HardwareId.clearOldIds(context);
            HardwareIdentifiers.clearRpcHardwareId(context);
            EventBus.getDefault().post(new ServerUIDUpdatedEvent());
            return JobService.RESULT_SUCCESS;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            Log.d(TAG, "updateUID failed", e);
            return JobService.RESULT_FAIL_RETRY;
        } catch (Exception e) {
            Log.d(TAG, "updateUID failed", e);
            return JobService.RESULT_FAIL_RETRY;
        }
    }
}
