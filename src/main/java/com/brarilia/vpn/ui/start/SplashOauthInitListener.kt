package com.brarilia.vpn.ui.start

import android.content.Intent
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.vpn.ui.splash.SplashActivity
import timber.log.Timber

/**
 * Ends the splash's wait for the account set-up: a success goes on once the trial data allow it,
 * a failure goes on at once.
 */
class SplashOauthInitListener(private val activity: SplashActivity, private val intent: Intent) : OauthInitListener {

    override fun onInitSuccess() {
        activity.runOnUiThread { activity.goNext(intent) }
    }

    override fun onInitError(error: VolleyError?) {
        Timber.w(error, "OAuth init failed")
        activity.runOnUiThread { activity.goNextForced(intent) }
    }

    override fun onInitError(error: VolleyError, type: String) {
        onInitError(error)
    }
}
