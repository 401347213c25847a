/*
 * Exercises the account setup screen's sign-in, sign-up, trial, one-time-code and error paths
 * against the OAuthTestSupport server. open builds the screen for an action, and submit fills
 * email and password and taps submit. codeStepOnAnotherPhone registers an account and then changes
 * the device identity, so that signing in again asks for a code; typeCode enters a code and
 * submits it. Each test starts from a fresh anonymous session, and every path that succeeds ends
 * by starting ConfirmRegisteredEmailActivity with the email stored.
 */
package com.brarilia.vpn.ui.authentication

import android.app.AlertDialog
import android.content.Intent
import android.preference.PreferenceManager
import android.provider.Settings
import android.widget.TextView
import android.widget.EditText
import com.brarilia.oauth2.OAuthTestSupport
import com.brarilia.vpn.R
import com.brarilia.vpn.ui.authentication.gdpr.ConfirmRegisteredEmailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SetupAccountActivityTest : OAuthTestSupport() {

    private fun open(action: String): SetupAccountActivity {
        val intent = Intent(context, SetupAccountActivity::class.java).setAction(action)
        return Robolectric.buildActivity(SetupAccountActivity::class.java, intent).setup().get()
    }

    private fun SetupAccountActivity.submit(email: String, password: String) {
        findViewById<EditText>(R.id.auth_email).setText(email)
        findViewById<EditText>(R.id.auth_password).setText(password)
        findViewById<android.view.View>(R.id.auth_submit).performClick()
    }

    /** Signs up [email] on this phone, then opens the sign-in on another phone and submits it: the code step. */
    private fun codeStepOnAnotherPhone(email: String): SetupAccountActivity {
        newAnonymousSession()
        assertEquals("ok", register(email, "right-pw"))
        // A different ANDROID_ID is set and the stored hardware id preference is removed, so the
        // next session does not reuse the first phone's id.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "another-phone")
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove("oauth_pref_hardware_id_2017").commit()
        newAnonymousSession()
        val screen = open(SetupAccountActivity.ACTION_SIGN_IN)
        screen.submit(email, "right-pw")
        // The code step is a fragment added after the server answers, so the test waits until its
        // view exists.
        idleUntil { screen.otpFragment?.view != null }
        return screen
    }

    private fun SetupAccountActivity.typeCode(code: String) {
        findViewById<EditText>(R.id.otp_code).setText(code)
        findViewById<android.view.View>(R.id.otp_submit).performClick()
    }

    @Test
    fun theCodeSentToThePhoneSignsIn() {
        val screen = codeStepOnAnotherPhone("cy@example.org")
        // The message carries a masked destination starting with "*** ".
        assertTrue(screen.findViewById<TextView>(R.id.otp_message).text.contains("*** "))

        // api.sentCode reads back the code the test server issued for this email.
        screen.typeCode(api.sentCode("cy@example.org"))
        idleUntil { screen.isFinishing }

        assertEquals(ConfirmRegisteredEmailActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals("cy@example.org", com.brarilia.vpn.util.AccountUtils.getEmail(context))
    }

    @Test
    fun aWrongCodeIsShownOnTheCodeStep() {
        val screen = codeStepOnAnotherPhone("di@example.org")

        // Picks a code sure to differ from the sent one: if the sent code is "000000", "111111" is
        // typed, otherwise "000000".
        screen.typeCode(if (api.sentCode("di@example.org") == "000000") "111111" else "000000")
        val error = screen.findViewById<TextView>(R.id.otp_error)
        idleUntil { error.text.isNotEmpty() }

        assertEquals(screen.getString(R.string.auth_otp_wrong), error.text.toString())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun trialSignsUpAndAsksToConfirmTheEmail() {
        newAnonymousSession()
        val screen = open(SetupAccountActivity.ACTION_TRIAL)
        // The trial action opens the sign-up form.
        assertEquals(SetupAccountActivity.ACTION_SIGN_UP, screen.authenticationFragmentAction)

        screen.submit("new@example.org", "secret-pw")
        idleUntil { screen.isFinishing }

        assertEquals(ConfirmRegisteredEmailActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertEquals("new@example.org", com.brarilia.vpn.util.AccountUtils.getEmail(context))
    }

    @Test
    fun wrongEmailSignsUpAgainWhileSignedIn() {
        newAnonymousSession()
        // The misspelt email is registered first, so the confirmation screen has an account to
        // correct.
        assertEquals("ok", register("typo@example.orgg"))
        val confirm = Robolectric.buildActivity(ConfirmRegisteredEmailActivity::class.java).setup().get()
        confirm.findViewById<android.view.View>(R.id.txt_confirm_wrong_email).performClick()
        // The screen is built from the intent the confirmation screen started, so it runs with
        // whatever action that intent carries.
        val screen = Robolectric.buildActivity(SetupAccountActivity::class.java, shadowOf(confirm).nextStartedActivity).setup().get()

        screen.submit("right@example.org", "secret-pw")
        idleUntil { screen.isFinishing }

        assertEquals(ConfirmRegisteredEmailActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        // The corrected email replaces the misspelt one in the stored account.
        assertEquals("right@example.org", com.brarilia.vpn.util.AccountUtils.getEmail(context))
    }

    @Test
    fun wrongPasswordIsShownOnThePasswordField() {
        newAnonymousSession()
        assertEquals("ok", register("bob@example.org", "right-pw"))
        newAnonymousSession()
        val screen = open(SetupAccountActivity.ACTION_SIGN_IN)

        screen.submit("bob@example.org", "wrong-pw")
        val password = screen.findViewById<EditText>(R.id.auth_password)
        // A wrong password is reported on the password field after the server answers, not in a
        // dialog, and the screen stays open.
        idleUntil { password.error != null }

        assertEquals(screen.getString(R.string.auth_wrong_password), password.error.toString())
        assertFalse(screen.isFinishing)
    }

    @Test
    fun emptyEmailShowsTheErrorDialog() {
        newAnonymousSession()
        val screen = open(SetupAccountActivity.ACTION_SIGN_IN)

        // An empty email is checked on the spot: the dialog is already there without idling, and
        // the screen stays open.
        screen.submit("", "secret-pw")

        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(screen.getString(R.string.auth_empty_fields), shadowOf(dialog).message.toString())
        assertFalse(screen.isFinishing)
    }
}
