/*
 * Hosts the sign-in fragment in the activity's content area and returns the signed-in user's
 * e-mail and first name as the activity result, read by the caller under EXTRA_EMAIL and
 * EXTRA_FIRST_NAME. Callers build the launching intent with newIntent. The fragment pulls its
 * settings back through getConfig, which reads them from that intent, and reports through the two
 * after-authentication callbacks. Back presses go to the fragment before the activity handles
 * them.
 */
package com.brarilia.common.sso

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.brarilia.common.sso.model.User

/**
 * The screen hosting [SSOFragment]: log in, register or enter a code; on success it hands the
 * user's e-mail and name back to its caller.
 */
class SSOActivity : AppCompatActivity(), SSOContract {

    companion object {
        const val EXTRA_GOOGLE_CLIENT_ID = "extra_google_client_id"
        const val EXTRA_CAPTCHA_TOKEN = "extra_captcha_token"
        const val EXTRA_DESCRIPTION = "extra_description"
        const val EXTRA_DISPLAY_TRUSTED_DEVICE = "extra_display_trusted_device"
        const val EXTRA_EMAIL = "extra_email"
        const val EXTRA_FIRST_NAME = "extra_first_name"

        @JvmStatic
        fun newIntent(context: Context, googleClientId: String?, captchaToken: String?, description: String? = null): Intent =
            Intent(context, SSOActivity::class.java)
                .putExtra(EXTRA_GOOGLE_CLIENT_ID, googleClientId)
                .putExtra(EXTRA_CAPTCHA_TOKEN, captchaToken)
                .putExtra(EXTRA_DESCRIPTION, description)
    }

    private val fragment: SSOFragment?
        get() = supportFragmentManager.findFragmentById(android.R.id.content) as? SSOFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, so adding it again would stack a second copy on the same container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, SSOFragment.newInstance()).commit()
        }
    }

    /**
     * Built anew each time the fragment asks. The trusted-device option stays off unless the
     * caller put EXTRA_DISPLAY_TRUSTED_DEVICE, which newIntent does not set.
     */
    override fun getConfig(): SSOFragment.Config = SSOFragment.Config(
        appIcon = applicationInfo.loadIcon(packageManager),
        description = intent.getStringExtra(EXTRA_DESCRIPTION),
        googleClientId = intent.getStringExtra(EXTRA_GOOGLE_CLIENT_ID),
        captchaToken = intent.getStringExtra(EXTRA_CAPTCHA_TOKEN),
        displayTrustedDeviceOption = intent.getBooleanExtra(EXTRA_DISPLAY_TRUSTED_DEVICE, false),
    )

    override fun afterAuthenticationSuccessful(user: User) {
        // Result and finish run on the UI thread, whatever thread reports the success; setResult
        // comes before finish so the caller receives it.
        runOnUiThread {
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_EMAIL, user.email).putExtra(EXTRA_FIRST_NAME, user.firstName))
            finish()
        }
    }

    override fun afterAuthenticationFailed(error: AuthenticatorResult.Error) {
        // A failure is only logged, and the activity stays open.
        Log.w(SSOFragment.TAG, "authentication failed: ${error.connectError}")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The fragment gets the first chance. Only when it does not return true, including when no
        // SSOFragment is attached, does the activity go back normally.
        if (fragment?.onBackPressed() != true) {
            super.onBackPressed()
        }
    }
}
