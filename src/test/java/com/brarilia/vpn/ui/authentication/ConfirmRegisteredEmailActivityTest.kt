/*
 * Drives the email confirmation screen against the test server from OAuthTestSupport. After a
 * registration, the screen shows the registered email, and tapping resend shows a toast. It stays
 * put until the account server stores a confirmation, then finishes and opens the main screen.
 * Without an account, back leaves straight for the main screen.
 */
package com.brarilia.vpn.ui.authentication

import android.widget.TextView
import com.brarilia.oauth2.OAuthTestSupport
import com.brarilia.vpn.R
import com.brarilia.vpn.ui.authentication.gdpr.ConfirmRegisteredEmailActivity
import com.brarilia.vpn.ui.main.Navigator
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConfirmRegisteredEmailActivityTest : OAuthTestSupport() {

    @Test
    fun screenResendsTheEmailAndGoesOnOnceConfirmed() {
        newAnonymousSession()
        assertEquals("ok", register("ann@example.org"))
        val screen = Robolectric.buildActivity(ConfirmRegisteredEmailActivity::class.java).setup().get()
        assertEquals("ann@example.org", screen.findViewById<TextView>(R.id.confirm_email).text.toString())

        screen.findViewById<TextView>(R.id.txt_resend_email).performClick()
        // The resend answer arrives later, so the test waits until a toast exists before reading
        // its text.
        idleUntil { ShadowToast.getLatestToast() != null }
        assertEquals(screen.getString(R.string.confirm_email_sent), ShadowToast.getTextOfLatestToast())

        // Two seconds of looper time with no confirmation stored must start nothing, which shows
        // the screen does not move on early.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        assertNull(shadowOf(screen).nextStartedActivity)
        // the user opens the link in the email: the account site stores the confirmation date
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "v2/users/me")
                .header("Authorization", "Bearer " + store.getPermanentAccessToken())
                .patch("""{"data":{"attributes":{"gdpr_confirm":"2026-12-16"}}}""".toRequestBody("application/json".toMediaTypeOrNull()))
                .build()).execute().close()

        // After the PATCH, looper time is advanced again so the screen can see the stored
        // confirmation, then the test waits for it to finish.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        idleUntil { screen.isFinishing }
        assertEquals(Navigator.MAIN_ACTIVITY, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    @Test
    fun backWithoutAnAccountGoesToTheMainScreen() {
        newAnonymousSession()
        val screen = Robolectric.buildActivity(ConfirmRegisteredEmailActivity::class.java).setup().get()
        // No register call comes first here, so back is pressed with only an anonymous session.
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
        assertEquals(Navigator.MAIN_ACTIVITY, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
