/*
 * Schedules and runs a recurring network job that sends a live ping through ConnectClient and only
 * logs the result. It carries no extras, and the service does not wait for the response:
 * onStartJob starts the ping and returns false at once. The companion object schedules and cancels
 * the job by tag, with a shorter window in debug mode. reschedule cancels before it schedules,
 * because scheduling does not replace an existing job.
 */
package com.brarilia.common.backend

import android.content.Context
import android.util.Log
import com.brarilia.connect.ConnectClient
import com.brarilia.connect.model.ConnectResponse
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.FirebaseJobDispatcher.ScheduleFailedException
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.Trigger

/**
 * LivePingJob sends a live ping through [ConnectClient]
 */
internal class LivePingJob : JobService() {
    /**
     * No retry is requested when the system stops a run.
     */
    override fun onStopJob(job: JobParameters): Boolean = false

    override fun onStartJob(job: JobParameters): Boolean {
        // The callback only logs. Returning false right after means the dispatcher treats the run
        // as finished before the ping answers.
        ConnectClient.ping { response ->
            when (response) {
                is ConnectResponse.Success -> Log.d(TAG, "live ping successful")
                is ConnectResponse.Error -> Log.e(TAG, "live ping failed $response")
            }
        }
        return false
    }

    companion object {
        private val TAG: String = LivePingJob::class.java.simpleName
        private const val JOB_TAG = "live_ping_tag"
        private const val SECONDS_IN_HOUR: Int = 60 * 60
        private const val RESCHEDULE_TIME_OFFSET = 5 * 60

        @JvmStatic
        fun scheduleJob(context: Context, debugMode: Boolean = false): Boolean {
            Log.d(TAG, "scheduleJob")

            var schedulingResult = false
            val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))
            try {
                // Debug mode uses a window of 300 to 420 seconds, which is 5 to 7 minutes;
                // otherwise it is 86400 to 93600 seconds, which is 24 to 26 hours.
                val firstPeriod = if (debugMode) RESCHEDULE_TIME_OFFSET else SECONDS_IN_HOUR * 24
                val secondPeriod = if (debugMode) 7 * 60 else SECONDS_IN_HOUR * 26
                // replaceCurrent false keeps any job already scheduled under this tag, so a call
                // with a different debugMode changes nothing unless the job is cancelled first.
                dispatcher.mustSchedule(dispatcher.newJobBuilder()
                        .setService(LivePingJob::class.java)
                        .setTag(JOB_TAG)
                        .setLifetime(Lifetime.FOREVER)
                        .setRecurring(true)
                        .setTrigger(Trigger.executionWindow(firstPeriod, secondPeriod))
                        .setReplaceCurrent(false)
                        .setConstraints(Constraint.ON_ANY_NETWORK)
                        .build())
                schedulingResult = true
            } catch (scheduleFailedException: ScheduleFailedException) {
                Log.e(TAG, "error scheduling live ping")
            }

            return schedulingResult
        }

        @JvmStatic
        fun cancelJob(context: Context) {
            Log.d(TAG, "cancelJob")
            FirebaseJobDispatcher(GooglePlayDriver(context)).cancel(JOB_TAG)
        }

        /**
         * Cancelling first lets the new window apply despite replaceCurrent being false; the
         * result is that of scheduleJob.
         */
        @JvmStatic
        fun reschedule(context: Context, debugMode: Boolean = false): Boolean =
                cancelJob(context).let { scheduleJob(context, debugMode) }
    }
}
