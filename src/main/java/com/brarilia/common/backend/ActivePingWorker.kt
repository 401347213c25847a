/*
 * Keeps the app instance marked active on the backend through a periodic WorkManager job.
 * scheduleWorker serializes the OAuth data holder to JSON in the job's input data and enqueues the
 * job under one unique name. On each run, doWork rebuilds the holder from that JSON, builds an
 * OAuthController from it and asks it to update the app instance state, with this worker as the
 * listener. cancelWorker stops the job by the same unique name.
 */
package com.brarilia.common.backend

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AppInstanceUpdateListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.util.concurrent.TimeUnit

/**
 * Worker to handle active ping functionality throughout app session.
 */
class ActivePingWorker(context: Context, params: WorkerParameters) :
    Worker(context, params), AppInstanceUpdateListener {

    var result: Result = Result.failure()
    private lateinit var oAuthController: OAuthController

    companion object {
        val TAG = "ActivePingWorker"
        private const val JOB_TAG = "active_ping_tag"
        const val DATA_HOLDER_EXTRA = "data_holder_extra"

        /**
         * Schedule the periodic execution of ActivePingWorker every 26 minutes with a flex interval of 24 minutes.
         */
        fun scheduleWorker(context: Context, dataHolder: OAuthDataHolder): Boolean {
            return try {
                //add dataHolder json string to the worker
                val data = workDataOf(
                    DATA_HOLDER_EXTRA to Gson().toJson(OAuthDataHolderImplementation(dataHolder))
                )

                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)  //wait for internet connection
                    .build()

                // With a 26-minute period and a 24-minute flex, each run may start anywhere from
                // minute 2 to minute 26 of its period, and only while the network is connected.
                val workRequestBuilder = PeriodicWorkRequest
                    .Builder(
                        ActivePingWorker::class.java,
                        TimeUnit.MINUTES.toSeconds(26),
                        TimeUnit.SECONDS,
                        TimeUnit.MINUTES.toSeconds(24),
                        TimeUnit.SECONDS
                    )
                    .setConstraints(constraints)
                    .setInputData(data)

                val workRequest = workRequestBuilder.build()
                // REPLACE cancels any job already queued under this name and enqueues the new one,
                // so scheduling again never leaves two ping jobs.
                WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                    JOB_TAG,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    workRequest
                )
                true
            } catch (e: Exception) {
                Log.e(TAG, "Error schedule oe active ping")
                false
            }
        }

        /**
         * Cancels the unique active ping work.
         */
        fun cancelWorker(context: Context) {
            Log.d(TAG, "cancelWorker")
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(JOB_TAG)
        }
    }

    override fun doWork(): Result {
        Log.d(TAG, "doWork")
        // A missing, empty or malformed holder string gives null, and the run fails.
        val oAuthDataHolder = getOAuthDataHolder(inputData.getString(DATA_HOLDER_EXTRA))
        if (oAuthDataHolder != null) {
            oAuthController = OAuthController(oAuthDataHolder)
            // The permanent token is preferred and the anonymous one is the fallback. The token is
            // only checked here and is not passed to the update call.
            var accessToken: String = oAuthDataHolder.permanentAccessToken
            if (accessToken.isEmpty()) {
                accessToken = oAuthDataHolder.anonymousAccessToken
            }
            val appInstanceId: String = oAuthDataHolder.appInstanceId
            if (accessToken.isNotEmpty() && appInstanceId.isNotEmpty()) {
                Log.d(TAG, "doWork - active ping at oe backend")
                oAuthController.updateAppInstanceState(appInstanceId, this)
                // Success is returned as soon as the update call is made. The listener callbacks
                // below only log its outcome.
                return Result.success()
            }
        }
        return Result.failure()
    }

    override fun onUpdateSuccess() {
        Log.d(TAG, "onUpdateSuccess, mark result as Success")
    }

    override fun onUpdateError() {
        Log.d(TAG, "onUpdateError, mark result as Error")
    }

    data class TokenRefreshedEvent(val dataHolder: OAuthDataHolder)

    /**
     * From data holder json string, create OAuthDataHolder object
     * @param dataHolderString, the data holder as a json String
     */
    private fun getOAuthDataHolder(dataHolderString: String?): OAuthDataHolder? {
        /**
         * Only the length is logged, not the JSON with its tokens.
         */
        Log.d(TAG, "getOAuthDataHolder dataHolderString length: ${dataHolderString?.length}")
        if (dataHolderString.isNullOrEmpty()) {
            return null
        }
        return try {
            Gson().fromJson(dataHolderString, OAuthDataHolderImplementation::class.java)
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "getOAuthDataHolder failed", e)
            null
        }
    }
}
