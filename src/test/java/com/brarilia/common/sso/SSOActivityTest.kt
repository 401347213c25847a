/*
 * Exercises SSOActivity under Robolectric against a local BackendServer with ConnectApi registered
 * on it. An empty email is stopped on the form, and registration, Google sign-in and Facebook
 * sign-in each return the account email as the activity result. Logging in to an account
 * registered under another hardware id leads to the code page, where a wrong code shows an error
 * and the recorded code finishes the flow. The Google buttons stay hidden when no client id is
 * given. The server starts and stops once for the whole class, and SecureDB is initialised before
 * each test.
 */
package com.brarilia.common.sso

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper
import com.brarilia.common.R
import com.brarilia.common.ScreenShot
import com.brarilia.common.authentication.SignInPages
import com.brarilia.common.database.SecureDB
import com.brarilia.common.backend.Backend
import com.brarilia.stubs.server.BackendServer
import com.brarilia.stubs.server.ConnectApi
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SSOActivityTest {
    companion object {
        /**
         * The server and ConnectApi are created once for the class, started in startServer and
         * stopped in stopServer.
         */
        private val server = BackendServer()
        private val api = ConnectApi.register(server)
        private lateinit var base: String

        /** Before the Application starts, so that the app's Connect client is set to the stand-in. */
        @JvmStatic
        @BeforeClass
        fun startServer() {
            base = server.start()
            // Every endpoint is built by appending a path to base, so base must end with a slash
            // for the resulting URLs to be valid.
            Backend.selectServer(base + "android/v2/", base, base + "v2/", base + "connect/", arrayOf())
        }

        @JvmStatic
        @AfterClass
        fun stopServer() = server.stop()
    }

    @Before
    fun setUp() = SecureDB.init(RuntimeEnvironment.getApplication(), "salt", null)

    /** Another phone signs the account up, under its own hardware id. */
    private fun registerOnAnotherPhone(email: String, password: String) {
        // Registers the account directly over HTTP, outside the app, so it exists before the
        // activity opens but belongs to hardware_id another-phone rather than this device.
        val b64 = { text: String -> Base64.getEncoder().encodeToString(text.toByteArray()) }
        val request = URL(base + "connect/auth/register").openConnection() as HttpURLConnection
        request.requestMethod = "POST"
        // The client credentials go as HTTP Basic, the user's email and password go base64-encoded
        // under the password scheme in X-Brarilia-Authenticate, and the device identity goes in
        // X-Brarilia-Client-Signature.
        request.setRequestProperty("Authorization", "Basic " + b64("brarilia/mobile:vpn-android"))
        request.setRequestProperty("X-Brarilia-Client-Signature", "service=vpn;hardware_id=another-phone")
        request.setRequestProperty("X-Brarilia-Authenticate", "password " + b64("$email:$password"))
        request.doOutput = true
        // doOutput makes this a request with a body. An empty JSON object is written, and use
        // closes the stream before the response code is read.
        request.outputStream.use { it.write("{}".toByteArray()) }
        // Any status other than 200 fails the test here, before a screen is opened.
        assertEquals(200, request.responseCode)
    }

    /**
     * Defaults to a Google client id so the Google buttons appear, while passing null opens the
     * screen without one. setup() drives the activity through create, start and resume before it
     * is returned.
     */
    private fun open(googleClientId: String? = "123-abc.apps.googleusercontent.com"): SSOActivity {
        val app = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(SSOActivity::class.java,
            SSOActivity.newIntent(app, googleClientId, "site-key")).setup().get()
    }

    private fun SSOActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun SSOActivity.tap(id: Int) = findViewById<View>(id).performClick()

    /** Runs the main thread until the screen finishes or the view shows, at most 5 s. */
    private fun SSOActivity.await(done: () -> Boolean = { false }) {
        // 250 passes with a 20 ms sleep each give the 5000 ms bound. The default condition is
        // always false, so without one the loop waits for the activity to finish. A timeout
        // returns silently, so callers must assert afterwards.
        for (i in 0 until 250) {
            // Runs whatever is queued on the main looper, which Robolectric otherwise holds until
            // it is idled.
            ShadowLooper.idleMainLooper()
            if (isFinishing || done()) return
            Thread.sleep(20)
        }
    }

    private fun SSOActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun anEmptyEmailIsRefusedBeforeAnyRequest() {
        val screen = open()
        ScreenShot.save(screen.window.decorView, "sso_login")
        screen.type(R.id.loginPasswordField, "secret123")

        screen.tap(R.id.loginAction)

        // The email error shows while the loading view stays hidden and the screen stays open,
        // meaning validation stopped the login before any request.
        assertTrue(screen.shown(R.id.loginEmailError))
        assertFalse(screen.shown(R.id.loading))
        assertFalse(screen.isFinishing)
    }

    @Test
    fun registeringHandsBackTheNewUser() {
        val screen = open()
        screen.tap(R.id.registerTab)
        screen.type(R.id.registerFullNameField, "Ana")
        screen.type(R.id.registerEmailField, "ana@example.com")
        screen.type(R.id.registerPasswordField, "secret123")

        screen.tap(R.id.registerAction)
        // With the default condition this waits for the activity to finish, after which its result
        // is read.
        screen.await()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("ana@example.com", shadowOf(screen).resultIntent.getStringExtra(SSOActivity.EXTRA_EMAIL))
    }

    @Test
    fun aNewDeviceNeedsTheCodeAndAWrongCodeIsRefused() {
        registerOnAnotherPhone("di@example.com", "secret123")
        val screen = open()
        screen.type(R.id.loginEmailField, "di@example.com")
        screen.type(R.id.loginPasswordField, "secret123")

        screen.tap(R.id.loginAction)
        // The account was registered under another hardware id, so this login is expected to move
        // the ViewFlipper to the code page instead of finishing.
        screen.await { screen.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild == SSOFragment.OTP_SCREEN }
        assertEquals(SSOFragment.OTP_SCREEN, screen.findViewById<ViewFlipper>(R.id.viewFlipper).displayedChild)
        ScreenShot.save(screen.window.decorView, "sso_otp")

        // Picks a code that cannot match the one ConnectApi recorded: 000000, unless that happens
        // to be the sent code, in which case 111111.
        screen.type(R.id.editOtpCode, "000000".takeIf { it != api.sentCode("di@example.com") } ?: "111111")
        screen.tap(R.id.continueAction)
        screen.await { screen.shown(R.id.otpError) }
        assertEquals(screen.getString(R.string.txt_otp_error_wrong_code), screen.findViewById<TextView>(R.id.otpError).text.toString())

        // The second attempt uses the code ConnectApi recorded for this email, so the activity is
        // expected to finish with RESULT_OK.
        screen.type(R.id.editOtpCode, api.sentCode("di@example.com"))
        screen.tap(R.id.continueAction)
        screen.await()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
    }

    @Test
    fun googleSignInLogsInWithTheChosenAccount() {
        val screen = open()

        screen.tap(R.id.loginGoogleLogin)
        // SignInPages.answer completes the external sign-in page with the given account, whose
        // email must come back as EXTRA_EMAIL.
        SignInPages.answer(screen, "bo@example.org")
        screen.await()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("bo@example.org", shadowOf(screen).resultIntent.getStringExtra(SSOActivity.EXTRA_EMAIL))
    }

    @Test
    fun withoutAGoogleClientIdNeitherGoogleButtonIsOffered() {
        val screen = open(googleClientId = null)

        assertFalse(screen.shown(R.id.loginGoogleLogin))
        assertFalse(screen.shown(R.id.registerGoogleAction))
    }

    @Test
    fun facebookSignInLogsInWithTheTypedAccount() {
        val screen = open()

        screen.tap(R.id.loginFacebookAction)
        SignInPages.answer(screen, "cy@example.org")
        screen.await()

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals("cy@example.org", shadowOf(screen).resultIntent.getStringExtra(SSOActivity.EXTRA_EMAIL))
    }
}
