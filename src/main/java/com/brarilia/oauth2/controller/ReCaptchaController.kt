package com.brarilia.oauth2.controller

import android.content.Context
import android.util.Log
import com.brarilia.oauth2.model.listener.ReCaptchaListener
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.safetynet.SafetyNet
import java.util.concurrent.Executor

/**
 * Handles calls to Recaptcha service from Android side.
 */
internal class ReCaptchaController {

    /** The class tag.  */
    private val TAG = "ReCaptchaController"

    /**
     * It communicates with reCaptcha backend to verify that user is human.
     *
     * @param activity           The activity context.
     * @param token              The site key obtained after registering with recaptcha service.
     * @param reCaptchaListener The recaptcha listener that handles response from recaptcha backend connection.
     */
    fun verifyWithRecaptcha(activity: Context, token: String, reCaptchaListener: ReCaptchaListener) {
        // Each callback runs on a newly started thread, one per runnable, not on the main thread,
        // so listeners must switch to the UI thread themselves before touching views.
        val executor = Executor { runnable ->
            Log.d(TAG, "Executor init")
            Thread(runnable).start()
        }

        SafetyNet.getClient(activity).verifyWithRecaptcha(token).addOnSuccessListener(executor
        ) { response ->
            Log.d(TAG, "Captcha success, token is " + response.tokenResult)
            reCaptchaListener.onCaptchaSuccess(response.tokenResult)
        }.addOnFailureListener(executor) { e ->
            if (e is ApiException) {
                Log.d(TAG, "Error ApiException: " + CommonStatusCodes.getStatusCodeString(e.statusCode))
                reCaptchaListener.onCaptchaError(e.statusCode)
            } else {
                Log.d(TAG, "Error Unknown: " + e.message)
                // Integer.MIN_VALUE marks a failure that carried no ApiException status code, so
                // listeners can tell it apart from a status code.
                reCaptchaListener.onCaptchaError(Integer.MIN_VALUE)
            }
        }
    }
}
