// Stand-in for Firebase JobDispatcher (not served): the job's service; JobDispatcherWorker creates it and runs it.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL_RETRY = 1;
    public static final int RESULT_FAIL_NORETRY = 2;

    public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";

    /** Starts the job; true when it goes on in the background and will call jobFinished. */
    public abstract boolean onStartJob(JobParameters job);

    /** The job was stopped before it finished; true asks for it to run again. */
    public abstract boolean onStopJob(JobParameters job);

    public final void jobFinished(JobParameters job, boolean needsReschedule) {
        if (job instanceof JobDispatcherWorker.RunningJob) {
            ((JobDispatcherWorker.RunningJob) job).finish(needsReschedule);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    final void attach(Context context) {
        attachBaseContext(context);
    }
}
