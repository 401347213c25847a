/*
 * Robolectric tests for the native sign-in screen, VpnSsoNativeActivity, against the account
 * server from OAuthTestSupport. Each test fills the login or register form, clicks its action and
 * checks the error views, the result code and the permanent token in the store. One test reads
 * NetworkManager's private clientSecret field by reflection. Another follows a code step into
 * SsoOtpActivity and hands its result back by hand. Every opened screen is recorded, so @After can
 * take it through pause, stop and destroy.
 */
package com.brarilia.vpn.ui.sso

import android.app.Activity
import android.preference.PreferenceManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import android.widget.EditText
import com.brarilia.common.R
import com.brarilia.common.GeneralPrefs
import com.brarilia.common.ScreenShot
import com.brarilia.common.sso.nativeauth.SsoOtpActivity
import com.brarilia.oauth2.OAuthTestSupport
import com.brarilia.oauth2.network.NetworkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VpnSsoNativeActivityTest : OAuthTestSupport() {

    /**
     * Holds each screen's controller, since tearing down needs the controller rather than the
     * activity.
     */
    private val opened = mutableListOf<ActivityController<VpnSsoNativeActivity>>()

    private fun open() = Robolectric.buildActivity(VpnSsoNativeActivity::class.java).setup().also { opened += it }.get()

    /** Screens left open would stay subscribed to the (process-wide) EventBus. */
    @After
    fun closeScreens() = opened.forEach { it.pause().stop().destroy() }

    @Test
    fun anEmptyEmailIsRefusedOnTheForm() {
        val screen = open()
        ScreenShot.save(screen.window.decorView, "sso_native_screen")
        // Only the password is filled, so the email stays empty.
        screen.findViewById<EditText>(R.id.loginPasswordField).setText("secret-pw")

        screen.findViewById<View>(R.id.loginAction).performClick()

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.loginEmailError).visibility)
        // The refused form never reaches the server, so no permanent token is stored.
        assertEquals("", store.permanentAccessToken)
    }

    @Test
    fun theStoredSecretNotTheClientIdGoesToTheAccountClient() {
        val screen = open()
        screen.findViewById<EditText>(R.id.loginEmailField).setText("ann@example.com")
        screen.findViewById<EditText>(R.id.loginPasswordField).setText("secret-pw")

        screen.findViewById<View>(R.id.loginAction).performClick()

        // Reads the private clientSecret field from the NetworkManager object by reflection, after
        // the login click has set up the account client.
        val secret = NetworkManager::class.java.getDeclaredField("clientSecret").apply { isAccessible = true }.get(NetworkManager)
        assertEquals(GeneralPrefs.getOauthSecret(screen), secret)
        // Guards against the client id being passed where the secret belongs.
        assertNotEquals(screen.clientId, secret)
    }

    @Test
    fun aWrongPasswordStaysWithItsErrorAndRegisteringEndsTheScreenSignedIn() {
        newAnonymousSession()
        // Registers the account, then starts a new anonymous session, so the login below is a
        // sign-in to an existing account.
        assertEquals("ok", register("ann@example.com"))
        newAnonymousSession()
        val screen = open()
        screen.findViewById<EditText>(R.id.loginEmailField).setText("ann@example.com")
        screen.findViewById<EditText>(R.id.loginPasswordField).setText("wrong-pw")
        screen.findViewById<View>(R.id.loginAction).performClick()
        // The wrong-password answer arrives asynchronously, so the test waits for the error view
        // before reading its text.
        idleUntil { screen.findViewById<View>(R.id.loginError).visibility == View.VISIBLE }
        assertEquals(screen.getString(R.string.web_error_login_invalid_password), screen.findViewById<TextView>(R.id.loginError).text.toString())
        assertFalse(screen.isFinishing)

        // Switches to the register tab on the same screen, which must still be open after the
        // failed login.
        screen.findViewById<View>(R.id.registerTab).performClick()
        screen.findViewById<EditText>(R.id.registerFullNameField).setText("Bob")
        screen.findViewById<EditText>(R.id.registerEmailField).setText("bob@example.com")
        screen.findViewById<EditText>(R.id.registerPasswordField).setText("secret-pw")
        screen.findViewById<View>(R.id.registerAction).performClick()
        idleUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(store.permanentAccessToken.isNotEmpty())
    }

    @Test
    fun theCodeStepEndsTheScreenSignedIn() {
        newAnonymousSession()
        assertEquals("ok", register("cy@example.com", "right-pw"))
        // Changes ANDROID_ID and removes the stored entry under that preference key, so the
        // sign-in below looks like it comes from another device and is answered with a code step.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "another-phone")
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("oauth_pref_hardware_id_2017").commit()
        newAnonymousSession()
        val screen = open()
        screen.findViewById<EditText>(R.id.loginEmailField).setText("cy@example.com")
        screen.findViewById<EditText>(R.id.loginPasswordField).setText("right-pw")
        screen.findViewById<View>(R.id.loginAction).performClick()
        idleUntil { shadowOf(screen).peekNextStartedActivityForResult() != null }

        val step = shadowOf(screen).nextStartedActivityForResult
        val code = Robolectric.buildActivity(SsoOtpActivity::class.java, step.intent).setup().get()
        // Types the code the test server sent for this account into the code screen.
        code.findViewById<EditText>(R.id.editTextOtp).setText(api.sentCode("cy@example.com"))
        code.findViewById<View>(R.id.buttonContinueOtp).performClick()
        idleUntil { code.isFinishing }
        // Robolectric does not route results between activities, so the code screen's result code
        // and intent are delivered to the sign-in screen by hand.
        shadowOf(screen).receiveResult(step.intent, shadowOf(code).resultCode, shadowOf(code).resultIntent)

        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }
}
