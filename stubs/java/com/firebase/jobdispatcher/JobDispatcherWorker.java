// Stand-in for Firebase JobDispatcher (not served): the WorkManager worker that creates a job's
// JobService, runs onStartJob and waits for jobFinished.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class JobDispatcherWorker extends Worker {
    private static final String KEY_SERVICE = "jobdispatcher.service";
    private static final String KEY_TAG = "jobdispatcher.tag";
    private static final String KEY_RECURRING = "jobdispatcher.recurring";
    private static final String KEY_LIFETIME = "jobdispatcher.lifetime";
    private static final String KEY_WINDOW_START = "jobdispatcher.window_start";
    private static final String KEY_WINDOW_END = "jobdispatcher.window_end";
    private static final String EXTRA_PREFIX = "extra.";
    private static final long MAX_RUN_MINUTES = 10;

    public JobDispatcherWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static Data toData(Job job) {
        Data.Builder data = new Data.Builder()
                .putString(KEY_SERVICE, job.getService())
                .putString(KEY_TAG, job.getTag())
                .putBoolean(KEY_RECURRING, job.isRecurring())
                .putInt(KEY_LIFETIME, job.getLifetime())
                .putInt(KEY_WINDOW_START, job.getTrigger().getWindowStart())
                .putInt(KEY_WINDOW_END, job.getTrigger().getWindowEnd());
        Bundle extras = job.getExtras();
        Map<String, Object> values = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                // Extras of any other type are silently dropped before the job runs.
                if (value instanceof String || value instanceof Integer || value instanceof Long
                        || value instanceof Boolean || value instanceof Double || value instanceof Float) {
                    values.put(EXTRA_PREFIX + key, value);
                }
            }
        }
        return data.putAll(values).build();
    }

    private static Bundle toExtras(Data data) {
        Bundle extras = new Bundle();
        for (Map.Entry<String, Object> entry : data.getKeyValueMap().entrySet()) {
            if (!entry.getKey().startsWith(EXTRA_PREFIX)) {
                continue;
            }
            String key = entry.getKey().substring(EXTRA_PREFIX.length());
            Object value = entry.getValue();
            if (value instanceof String) extras.putString(key, (String) value);
            else if (value instanceof Integer) extras.putInt(key, (Integer) value);
            else if (value instanceof Long) extras.putLong(key, (Long) value);
            else if (value instanceof Boolean) extras.putBoolean(key, (Boolean) value);
            else if (value instanceof Double) extras.putDouble(key, (Double) value);
            else if (value instanceof Float) extras.putFloat(key, (Float) value);
        }
        return extras;
    }

    @NonNull
    @Override
    public Result doWork() {
        Data input = getInputData();
        JobService service;
        try {
            // The service is made by reflection and given the application context, instead of
            // being started by Android as in the library.
            service = (JobService) Class.forName(input.getString(KEY_SERVICE)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            return Result.failure();
        }
        service.attach(getApplicationContext());
        service.onCreate();
        RunningJob job = new RunningJob(input);
        try {
            // onStartJob runs here on WorkManager's background thread, not on the main thread as
            // in the library.
            if (!service.onStartJob(job)) {
                return Result.success();
            }
            boolean reschedule;
            // onStopJob is called only after ten minutes without jobFinished, not when constraints
            // stop holding as in the library. A true result gives Result.retry and so
            // WorkManager's backoff.
            if (job.finished.await(MAX_RUN_MINUTES, TimeUnit.MINUTES)) {
                reschedule = job.needsReschedule;
            } else {
                reschedule = service.onStopJob(job);
            }
            return reschedule ? Result.retry() : Result.success();
        } catch (InterruptedException e) {
            return service.onStopJob(job) ? Result.retry() : Result.failure();
        } finally {
            service.onDestroy();
        }
    }

    /** The parameters of one run; jobFinished ends it. */
    static final class RunningJob implements JobParameters {
        private final Data data;
        private final Bundle extras;
        final CountDownLatch finished = new CountDownLatch(1);
        volatile boolean needsReschedule;

        RunningJob(Data data) {
            this.data = data;
            this.extras = toExtras(data);
        }

        void finish(boolean reschedule) {
            needsReschedule = reschedule;
            finished.countDown();
        }

        @Override
        public String getService() {
            return data.getString(KEY_SERVICE);
        }

        @Override
        public String getTag() {
            return data.getString(KEY_TAG);
        }

        @Override
        public Bundle getExtras() {
            return extras;
        }

        @Override
        public boolean isRecurring() {
            return data.getBoolean(KEY_RECURRING, false);
        }

        @Override
        public int getLifetime() {
            return data.getInt(KEY_LIFETIME, Lifetime.UNTIL_NEXT_BOOT);
        }

        @Override
        public int[] getConstraints() {
            // Always empty here, unlike the library, which reports the job's constraints.
            return new int[0];
        }

        @Override
        public Trigger.ExecutionWindow getTrigger() {
            return new Trigger.ExecutionWindow(data.getInt(KEY_WINDOW_START, 0), data.getInt(KEY_WINDOW_END, 0));
        }
    }
}
