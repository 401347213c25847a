// Stand-in for GCM Network Manager (play-services-gcm, not served): a scheduled task is handed on to androidx
// WorkManager as unique one-time work under its tag, with its network need and the start of its window; when the
// work runs, TaskWorker starts the task's GcmTaskService with the task-ready action and the tag, as Google Play
// services does.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

public class GcmNetworkManager {
    static final String WORK_NAME_PREFIX = "gcm-network-manager/";
    private static final String KEY_SERVICE = "gcm.service";
    private static final String KEY_TAG = "gcm.tag";

    private final Context context;

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GcmNetworkManager getInstance(Context context) {
        return new GcmNetworkManager(context);
    }

    /** Queues the task; one already queued under the same tag stays, as GCM keeps it. */
    public void schedule(Task task) {
        NetworkType network = task.requiredNetwork == Task.NETWORK_STATE_UNMETERED ? NetworkType.UNMETERED
                : task.requiredNetwork == Task.NETWORK_STATE_CONNECTED ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED;
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(TaskWorker.class)
                .setInitialDelay(((OneoffTask) task).windowStart, TimeUnit.SECONDS)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(network).build())
                .setInputData(new Data.Builder().putString(KEY_SERVICE, task.serviceName).putString(KEY_TAG, task.tag).build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME_PREFIX + task.tag, ExistingWorkPolicy.KEEP, request);
    }

    /** Runs a task when its time comes: starts its service with the task-ready action and the tag. */
    public static class TaskWorker extends Worker {
        public TaskWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        @NonNull
        @Override
        public Result doWork() {
            Context context = getApplicationContext();
            context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                    .setClassName(context, getInputData().getString(KEY_SERVICE))
                    .putExtra(GcmTaskService.EXTRA_TAG, getInputData().getString(KEY_TAG)));
            return Result.success();
        }
    }
}
