// Stand-in for Firebase JobDispatcher (not served): schedules each job as unique WorkManager work that
// JobDispatcherWorker runs (recurring jobs as periodic work, others as one-time work).
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;
    public static final int SCHEDULE_RESULT_UNKNOWN_ERROR = 1;
    public static final int CANCEL_RESULT_SUCCESS = 0;

    static final String WORK_NAME_PREFIX = "firebase-jobdispatcher/";

    private final Context context;

    public FirebaseJobDispatcher(Driver driver) {
        context = driver.getContext();
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        try {
            mustSchedule(job);
            return SCHEDULE_RESULT_SUCCESS;
        } catch (ScheduleFailedException e) {
            return SCHEDULE_RESULT_UNKNOWN_ERROR;
        }
    }

    /**
     * Jobs go to WorkManager rather than to Google Play as in the library. The job's lifetime is
     * ignored, so UNTIL_NEXT_BOOT work still survives a reboot.
     */
    public void mustSchedule(Job job) {
        Data input = JobDispatcherWorker.toData(job);
        Constraints constraints = toConstraints(job.getConstraints());
        String name = WORK_NAME_PREFIX + job.getTag();
        Trigger.ExecutionWindow window = job.getTrigger();
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            if (job.isRecurring()) {
                // WorkManager raises a period under 15 minutes and a flex under 5 minutes to those
                // floors. So a window of (1800, 3600) runs hourly in its last half hour, but (0,
                // 60) runs every 15 minutes.
                long period = Math.max(window.getWindowEnd(), 1);
                long flex = Math.max(window.getWindowEnd() - window.getWindowStart(), 1);
                PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(JobDispatcherWorker.class,
                        period, TimeUnit.SECONDS, flex, TimeUnit.SECONDS)
                        .setConstraints(constraints).setInputData(input).addTag(job.getTag()).build();
                workManager.enqueueUniquePeriodicWork(name, job.shouldReplaceCurrent()
                        ? ExistingPeriodicWorkPolicy.REPLACE : ExistingPeriodicWorkPolicy.KEEP, request);
            } else {
                OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(JobDispatcherWorker.class)
                        .setInitialDelay(window.getWindowStart(), TimeUnit.SECONDS)
                        .setConstraints(constraints).setInputData(input).addTag(job.getTag()).build();
                workManager.enqueueUniqueWork(name, job.shouldReplaceCurrent()
                        ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, request);
            }
        } catch (IllegalStateException e) {
            throw new ScheduleFailedException("could not schedule " + job.getTag() + ": " + e.getMessage());
        }
    }

    public int cancel(String tag) {
        // Always reports success here, since WorkManager's cancel result is not checked.
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME_PREFIX + tag);
        return CANCEL_RESULT_SUCCESS;
    }

    private static Constraints toConstraints(int[] constraints) {
        Constraints.Builder builder = new Constraints.Builder();
        if (constraints != null) {
            for (int constraint : constraints) {
                if (constraint == Constraint.ON_ANY_NETWORK) {
                    builder.setRequiredNetworkType(NetworkType.CONNECTED);
                } else if (constraint == Constraint.ON_UNMETERED_NETWORK) {
                    builder.setRequiredNetworkType(NetworkType.UNMETERED);
                } else if (constraint == Constraint.DEVICE_CHARGING) {
                    builder.setRequiresCharging(true);
                } else if (constraint == Constraint.DEVICE_IDLE && Build.VERSION.SDK_INT >= 23) {
                    builder.setRequiresDeviceIdle(true);
                }
            }
        }
        return builder.build();
    }

    public static final class ScheduleFailedException extends RuntimeException {
        public ScheduleFailedException(String message) {
            super(message);
        }
    }
}
