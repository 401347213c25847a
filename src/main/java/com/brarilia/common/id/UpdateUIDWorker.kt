/*
 * Sends the device's current brarilia id to the backend with a PUT on the devices endpoint, stores
 * the server device id that comes back, then removes the old ids. WorkManager runs it once a
 * network is connected. HardwareIdentifiers.getId schedules it while an old pref_hardware_id
 * exists. The worker reads the server id from Settings and the new id from PREF_BRARILIA_ID, and
 * returns retry until both are present and the request succeeds.
 */
package com.brarilia.common.id

import android.content.Context
import android.text.TextUtils
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.volley.Request
import com.android.volley.toolbox.RequestFuture
import com.brarilia.common.backend.Backend
import com.brarilia.common.backend.oe.OeRequest
import com.brarilia.common.backend.oe.OeRequestQueue
import com.brarilia.common.database.Settings
import com.brarilia.common.events.ServerUIDUpdatedEvent
import com.brarilia.common.id.models.UidUpdatePayload
import com.brarilia.common.id.models.UidUpdateResponse
import com.brarilia.common.utils.AccessTokenUtil
import com.brarilia.common.utils.SharedPreferencesUtilities
import de.greenrobot.event.EventBus
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * A background job that sends the current brarilia id to the backend
 * and stores the server device id it returns
 */


class UpdateUIDWorker(context: Context, params: WorkerParameters) :
    Worker(context, params) {

    /**
     * Set only when a non-null response arrives, and read only inside that same branch.
     */
    private lateinit var receivedDeviceId: String

    companion object {
        val TAG: String = UpdateUIDWorker::class.java.simpleName
        private const val JOB_UPDATE_UID_TAG = "update_uid_service_tag"

        /**
         * The format arguments are the base URL, the server device id and the access token; a base
         * such as "api/android/" becomes "api/" once "/android" is removed.
         */
        private const val DEVICES_ENDPOINT = "%sdevices/%s?access_token=%s"

        /**
         * A stored server id equal to "0" is handled like an empty one, so no request is sent.
         */
        private const val INVALID_SERVER_ID = "0"

        @JvmStatic
        fun scheduleWorker(context: Context) {
            Log.d(TAG, "scheduleWorker")
            val constraints: Constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

            val workRequest: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(UpdateUIDWorker::class.java)
                    .setConstraints(constraints)
                    .build()

            // KEEP leaves a pending or running job with this name in place, so repeated getId
            // calls queue at most one update.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    JOB_UPDATE_UID_TAG,
                    ExistingWorkPolicy.KEEP,
                    workRequest
                )
        }
    }


    override fun doWork(): Result {
        val result = updateUID(applicationContext)
        Log.d(TAG, "onRunJob result: $result")
        return result
    }

    private fun updateUID(context: Context): Result {
        // If Settings is unavailable, no id can be read yet, so the work is retried later.
        if (!Settings.isAvailable()) {
            return Result.retry()
        }
        val serverDeviceId = Settings.readDeviceId()
        val currentId =
            SharedPreferencesUtilities.getString(context, HardwareIdentifiers.PREF_BRARILIA_ID)
        val accessToken = AccessTokenUtil.generateToken()

        // If any input is missing, no request is made; retry lets WorkManager run the job again
        // with backoff.
        if (TextUtils.isEmpty(serverDeviceId)
            || TextUtils.isEmpty(currentId)
            || INVALID_SERVER_ID == serverDeviceId
            || TextUtils.isEmpty(accessToken)
        ) {
            Log.e(
                TAG,
                "updateUID failed. serverDeviceId: $serverDeviceId, currentId: $currentId, accessToken: " +
                        if (TextUtils.isEmpty(accessToken)) "empty" else "***"
            )
            return Result.retry()
        }

        val requestUrl = String.format(
            DEVICES_ENDPOINT,
            Backend.BACKEND_URL.replace("/android", ""),
            serverDeviceId,
            accessToken
        )

        // the token is masked so it never ends up in the log
        Log.d(TAG, "updateUID requestUrl: ${requestUrl.replace(accessToken, "***")}")

        val payload = UidUpdatePayload(currentId)

        // The same future is passed as the success and the error listener, so get() either returns
        // the parsed response or throws ExecutionException.
        val future = RequestFuture.newFuture<UidUpdateResponse>()
        val request = OeRequest(
            Request.Method.PUT,
            requestUrl,
            payload,
            UidUpdateResponse::class.java,
            future,
            future
        )

        OeRequestQueue.getInstance(context).add(request)

        try {
            // Blocks on a incoming network response in a synchronous manner
            val response = future.get(OeRequest.DEFAULT_TIMEOUT_MS.toLong(), TimeUnit.MILLISECONDS)

            // A null response still falls through to success, so the old ids are cleared even
            // though no new server id was saved.
            if (response != null) {
                receivedDeviceId = response.deviceId
                if (!TextUtils.isEmpty(receivedDeviceId)) {
                    Log.d(
                        TAG, String.format(
                            "serverDeviceId=%s receivedServerDeviceId=%s",
                            serverDeviceId, receivedDeviceId
                        )
                    )
                    Settings.saveDeviceId(receivedDeviceId)
                }
            }

            // Once pref_hardware_id is removed, getId returns the new id and no longer schedules
            // this worker.
            HardwareId.clearOldIds(context)
            HardwareIdentifiers.clearRpcHardwareId(context)
            EventBus.getDefault().post(ServerUIDUpdatedEvent())
            return Result.success()
        } catch (e: InterruptedException) {
            Log.d(TAG, "updateUID failed", e)
            return Result.retry()
        } catch (e: ExecutionException) {
            Log.d(TAG, "updateUID failed", e)
            return Result.retry()
        } catch (e: TimeoutException) {
            Log.d(TAG, "updateUID failed", e)
            return Result.retry()
        } catch (e: Exception) {
            Log.d(TAG, "updateUID failed", e)
            return Result.retry()
        }
    }

}
