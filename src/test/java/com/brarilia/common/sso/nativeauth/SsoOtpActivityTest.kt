/*
 * Tests SsoOtpActivity, the one-time-code screen, on top of OAuthTestSupport, whose inherited
 * helpers supply the context, the store, the sessions and the waiting used here. Each test opens
 * the screen with an email, password, phone number and device-trust flag, plus any string extras
 * it passes. Before building the activity, open points the activity's static data-holder callback
 * at SessionStore. The cases cover an empty code, an error code passed in by the caller, the
 * resend lock after too many retries, and resending after a Facebook-token login from a different
 * device.
 */
package com.brarilia.common.sso.nativeauth

import android.content.Intent
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.brarilia.common.R
import com.brarilia.common.ScreenShot
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.OAuthTestSupport
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.vpn.util.auth.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SsoOtpActivityTest : OAuthTestSupport() {

    /** The code screen as the sign-in screen opens it after an email log in that asked for a code. */
    private fun open(vararg extras: Pair<String, String>): SsoOtpActivity {
        // The data holder is set through a static setter, so it must be in place before the
        // activity is built.
        SsoOtpActivity.setDataHolderCallback(object : SsoOtpActivity.OauthDataHolderCallback {
            override val clientDataHolder: OAuthDataHolder = SessionStore
        })
        val intent = Intent(RuntimeEnvironment.getApplication(), SsoOtpActivity::class.java)
                .putExtra(SsoOtpActivity.EXTRA_EMAIL, "ann@example.com").putExtra(SsoOtpActivity.EXTRA_PASSWORD, "secret-pw")
                .putExtra(SsoOtpActivity.EXTRA_PHONE_NUMBER, "42").putExtra(SsoOtpActivity.EXTRA_DEVICE_TRUST, true)
        // The caller's extras are added last and replace any default with the same key, which is
        // how the Facebook case blanks the email and password.
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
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
    fun theCallersWrongCodeErrorShowsOnOpening() {
        // invalid_otp passed as EXTRA_ERROR_CODE must show the wrong-code message as soon as the
        // screen opens, without any tap.
        val screen = open(SsoOtpActivity.EXTRA_ERROR_CODE to "invalid_otp")

        val error = screen.findViewById<TextView>(R.id.textViewOtpError)
        assertEquals(View.VISIBLE, error.visibility)
        assertEquals(screen.getString(R.string.txt_otp_error_wrong_code), error.text.toString())
    }

    @Test
    fun resendStaysLockedForTenMinutesAfterTooManyRetries() {
        val screen = open()
        // Setting the retries-exceeded timestamp to now places the screen inside the ten-minute
        // lock, so a resend tap should not start a request.
        SharedPreferencesUtilities.putLong(screen, SsoOtpActivity.PREF_OTP_RETRIES_EXCEEDED_TS, System.currentTimeMillis())

        screen.findViewById<View>(R.id.resendCode).performClick()

        // The button staying enabled is the sign that no request started. The Facebook case below
        // waits for the button to come back on after a real resend.
        assertTrue("no new code is asked for", screen.findViewById<View>(R.id.resendCode).isEnabled)
    }

    @Test
    fun resendAfterAFacebookSignInAsksForANewCodeWithTheFacebookToken() {
        // First a real Facebook-token login is made through OAuthController, and it must answer
        // ok.
        newAnonymousSession()
        assertEquals("ok", await { OAuthController(store).loginWithFbOrGoogle("fb-token-1", "fb_auth", isDeviceTablet = false,
                authenticationListener = it, userCreationListener = Outcome()) })
        // Changing ANDROID_ID, clearing the stored hardware id preference and starting a new
        // anonymous session make the screen act for a different device than the one that logged in
        // above.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "another-phone")
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("oauth_pref_hardware_id_2017").commit()
        newAnonymousSession()
        // An empty email and password together with the Facebook token make the resend go through
        // the token route.
        val screen = open(SsoOtpActivity.EXTRA_EMAIL to "", SsoOtpActivity.EXTRA_PASSWORD to "",
                SsoOtpActivity.EXTRA_FACEBOOK_TOKEN to "fb-token-1")

        screen.findViewById<View>(R.id.resendCode).performClick()
        // Waits until the resend button is enabled again, then checks the screen has not closed.
        idleUntil { screen.findViewById<View>(R.id.resendCode).isEnabled }

        assertFalse(screen.isFinishing)
    }
}
