/*
 * Runs a recurring background job that reports this app instance as active to the backend through
 * OAuthController. scheduleJob turns the caller's OAuthDataHolder into JSON and stores it in the
 * job extras. When the dispatcher later starts the job, onStartJob reads that JSON back, picks an
 * access token and starts an asynchronous update with this service as the listener. The success
 * and error callbacks then end the run through jobFinished, using the parameters saved in
 * onStartJob, so that field must be set before either callback runs.
 */
package com.brarilia.common.backend

import android.content.Context
import android.os.Bundle
import android.util.Log
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.FirebaseJobDispatcher.ScheduleFailedException
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.Trigger
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Job used to get active users stat <br/>
 * the data holder is passed to the job as JSON in its extras
 */
internal class ActivePingJob : JobService(), AppInstanceUpdateListener {

    /**
     * Set in onStartJob and read by both update callbacks, so they finish this same job run.
     */
    private lateinit var jobParameters: JobParameters
    private lateinit var oAuthController: OAuthController

    override fun onStartJob(job: JobParameters): Boolean {
        Log.d(TAG, "onStartJob")
        this.jobParameters = job
        // Returns false, meaning nothing is left running, when the extras hold no data holder
        // string or the string fails to parse.
        return this.getOAuthDataHolder(job.extras?.getString(DATA_HOLDER_EXTRA))?.let {
            oAuthController = OAuthController(it)
            // The permanent token is used whenever it is non-empty; otherwise the anonymous token
            // is used, and it may itself be empty.
            val accessToken = if (it.permanentAccessToken.isEmpty()) {
                it.anonymousAccessToken
            } else {
                it.permanentAccessToken
            }
            val appInstanceId = it.appInstanceId
            // Returning true tells the dispatcher the work goes on in the background until a
            // listener callback calls jobFinished. With no usable token or instance id, the job
            // ends at once with false.
            if (accessToken.isNotEmpty() && !appInstanceId.isNullOrEmpty()) {
                Log.d(TAG, "doWork - active ping at oe backend")
                oAuthController.updateAppInstanceState(appInstanceId, this)
                return true
            }
            return false
        } ?: return false
    }

    override fun onUpdateSuccess() {
        Log.d(TAG, "onUpdateSuccess, mark result as Success")
        // Passes needsReschedule false, so the run is closed without asking for an early retry;
        // the recurring trigger brings the next run.
        jobFinished(jobParameters, false)
    }

    override fun onUpdateError() {
        Log.d(TAG, "onUpdateError, mark result as Error")
        // An error is handled like success: the job is closed with no retry request.
        jobFinished(jobParameters, false)
    }

    /**
     * false - job done
     * true - need reschedule
     */
    override fun onStopJob(job: JobParameters?): Boolean {
        Log.d(TAG, "onStopJob")
        // Returning false asks for no retry of a run the system interrupted.
        return false
    }

    companion object {
        val TAG: String = ActivePingJob::class.java.simpleName
        private const val JOB_TAG = "active_ping_tag"
        private const val SECONDS_IN_HOUR: Int = 60 * 60
        const val DATA_HOLDER_EXTRA = "data_holder_extra"

        /**
         * Schedules the recurring active ping job
         */
        fun scheduleJob(context: Context, dataHolder: OAuthDataHolder): Boolean {
            Log.d(TAG, "scheduleJob")

            var schedulingResult = false
            // The holder is copied into OAuthDataHolderImplementation so Gson writes a concrete
            // class. getOAuthDataHolder reads it back as that same type.
            val dataHolderString = Gson().toJson(OAuthDataHolderImplementation(dataHolder))
            val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))
            val bundle = Bundle()
            bundle.putString(DATA_HOLDER_EXTRA, dataHolderString)

            try {
                // The window is 86400 to 93600 seconds, which is 24 to 26 hours. replaceCurrent
                // true makes a new call overwrite a job with the same tag, so fresh extras take
                // effect. mustSchedule throws on failure, so the flag turns true only when no
                // exception occurs.
                dispatcher.mustSchedule(dispatcher.newJobBuilder()
                        .setService(ActivePingJob::class.java)
                        .setTag(JOB_TAG)
                        .setLifetime(Lifetime.FOREVER)
                        .setRecurring(true)
                        .setTrigger(Trigger.executionWindow(SECONDS_IN_HOUR * 24, SECONDS_IN_HOUR * 26))
                        .setReplaceCurrent(true)
                        .setConstraints(Constraint.ON_ANY_NETWORK)
                        .setExtras(bundle)
                        .build())
                schedulingResult = true

            } catch (scheduleFailedException: ScheduleFailedException) {
                Log.e(TAG, "Error schedule oe active ping")
            }
            return schedulingResult
        }

        /**
         * Cancels the scheduled active ping job
         */
        fun cancelJob(context: Context) {
            Log.d(TAG, "cancelJob")
            // Cancels by tag alone, so no data holder is needed.
            FirebaseJobDispatcher(GooglePlayDriver(context)).cancel(JOB_TAG)
        }
    }


    /**
     * Return data holder object to be used in OAuth2 module independent of implementation
     *
     * @param dataHolderString data holder JSON
     * @return data holder object to be used in OAuth2 module independent of implementation
     */
    private fun getOAuthDataHolder(dataHolderString: String?): OAuthDataHolder? {
        Log.d(TAG, "getOAuthDataHolder")
        // Null or empty input returns null without calling Gson. Malformed JSON raises
        // JsonSyntaxException, which is logged and also gives null.
        return if (!dataHolderString.isNullOrEmpty()) {
            try {
                Gson().fromJson(dataHolderString, OAuthDataHolderImplementation::class.java)
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "getOAuthDataHolder failed", e)
                null
            }
        } else null
    }


    data class TokenRefreshedEvent(val dataHolder: OAuthDataHolder)
}
