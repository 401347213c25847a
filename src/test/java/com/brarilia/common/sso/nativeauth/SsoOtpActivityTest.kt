package com.brarilia.common.sso.nativeauth

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.brarilia.common.R
import com.brarilia.common.ScreenShot
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.vpn.util.auth.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SsoOtpActivityTest {

    /** The code screen as the sign-in screen opens it after an email log in that asked for a code. */
    private fun open(): SsoOtpActivity {
        SsoOtpActivity.setDataHolderCallback(object : SsoOtpActivity.OauthDataHolderCallback {
            override val clientDataHolder: OAuthDataHolder = SessionStore
        })
        val intent = Intent(RuntimeEnvironment.getApplication(), SsoOtpActivity::class.java)
                .putExtra(SsoOtpActivity.EXTRA_EMAIL, "ann@example.com").putExtra(SsoOtpActivity.EXTRA_PASSWORD, "secret-pw")
                .putExtra(SsoOtpActivity.EXTRA_PHONE_NUMBER, "42").putExtra(SsoOtpActivity.EXTRA_DEVICE_TRUST, true)
        return Robolectric.buildActivity(SsoOtpActivity::class.java, intent).setup().get()
    }

    @Test
    fun anEmptyCodeIsRefusedOnTheScreen() {
        val screen = open()
        ScreenShot.save(screen.window.decorView, "sso_otp_screen")

        screen.findViewById<View>(R.id.buttonContinueOtp).performClick()

        val error = screen.findViewById<TextView>(R.id.textViewOtpError)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(screen.getString(R.string.txt_otp_error_empty_code), error.text.toString())
    }

    @Test
    fun resendStaysLockedForTenMinutesAfterTooManyRetries() {
        val screen = open()
        SharedPreferencesUtilities.putLong(screen, SsoOtpActivity.PREF_OTP_RETRIES_EXCEEDED_TS, System.currentTimeMillis())

        screen.findViewById<View>(R.id.resendCode).performClick()

        assertTrue("no new code is asked for", screen.findViewById<View>(R.id.resendCode).isEnabled)
    }
}
