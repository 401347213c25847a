package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GCM Network Manager task service (play-services-gcm is not served).
 * A start command with {@link #SERVICE_ACTION_EXECUTE_TASK} and the task's tag runs {@link #onRunTask}
 * on the thread that delivers the command; the service then stops itself.
 */
public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_PERMISSION = "com.google.android.gms.permission.BIND_NETWORK_TASK_SERVICE";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_EXTRAS = "extras";
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && SERVICE_ACTION_EXECUTE_TASK.equals(intent.getAction())) {
            Bundle extras = intent.getBundleExtra(EXTRA_EXTRAS);
            onRunTask(new TaskParams(intent.getStringExtra(EXTRA_TAG), extras == null ? new Bundle() : extras));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
