package com.brarilia.vpn.captcha

import android.content.Context
import android.util.Log
import com.brarilia.vpn.R
import com.google.android.gms.safetynet.SafetyNet
import java.util.concurrent.Executor
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Asks reCAPTCHA (through SafetyNet) whether the user is human, with the app's site key.
 */
class Captcha {

    private val TAG = "Captcha"

    /** Hands the reCAPTCHA token to [onResult], or "" when the check failed. */
    suspend fun verifyWithRecaptcha(context: Context, onResult: (String) -> Unit) {
        val direct = Executor { it.run() }
        val token = suspendCoroutine<String> { continuation ->
            SafetyNet.getClient(context).verifyWithRecaptcha(context.getString(R.string.recaptcha_site_key))
                .addOnSuccessListener(direct) { response -> continuation.resume(response.tokenResult) }
                .addOnFailureListener(direct) { e ->
                    Log.d(TAG, "reCAPTCHA failed: ${e.message}")
                    continuation.resume("")
                }
        }
        onResult(token)
    }
}
