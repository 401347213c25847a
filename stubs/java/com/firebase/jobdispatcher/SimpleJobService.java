// Stand-in for Firebase JobDispatcher (not served): a job whose work runs on its own thread through onRunJob.
package com.firebase.jobdispatcher;

public abstract class SimpleJobService extends JobService {

    /** Does the work; returns RESULT_SUCCESS, RESULT_FAIL_RETRY or RESULT_FAIL_NORETRY. */
    public abstract int onRunJob(JobParameters job);

    @Override
    public boolean onStartJob(final JobParameters job) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = onRunJob(job);
                jobFinished(job, result == RESULT_FAIL_RETRY);
            }
        }, "SimpleJobService[" + job.getTag() + "]").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
