package com.brarilia.vpn.ui.sso

import android.view.View
import android.widget.EditText
import com.brarilia.common.R
import com.brarilia.common.GeneralPrefs
import com.brarilia.common.ScreenShot
import com.brarilia.common.sso.nativeauth.OAuthCompleted
import com.brarilia.oauth2.OAuthTestSupport
import com.brarilia.oauth2.network.NetworkManager
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VpnSsoNativeActivityTest : OAuthTestSupport() {

    class Completions {
        val events = mutableListOf<OAuthCompleted>()
        fun onEvent(event: OAuthCompleted) {
            events += event
        }
    }

    private val opened = mutableListOf<ActivityController<VpnSsoNativeActivity>>()

    private fun open() = Robolectric.buildActivity(VpnSsoNativeActivity::class.java).setup().also { opened += it }.get()

    /** Screens left open would stay subscribed to the (process-wide) EventBus. */
    @After
    fun closeScreens() = opened.forEach { it.pause().stop().destroy() }

    @Test
    fun anEmptyEmailIsRefusedOnTheForm() {
        val screen = open()
        ScreenShot.save(screen.window.decorView, "sso_native_screen")
        screen.findViewById<EditText>(R.id.loginPasswordField).setText("secret-pw")

        screen.findViewById<View>(R.id.loginAction).performClick()

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.loginEmailError).visibility)
        assertEquals("", store.permanentAccessToken)
    }

    @Test
    fun theStoredSecretNotTheClientIdGoesToTheAccountClient() {
        val screen = open()
        screen.findViewById<EditText>(R.id.loginEmailField).setText("ann@example.com")
        screen.findViewById<EditText>(R.id.loginPasswordField).setText("secret-pw")

        screen.findViewById<View>(R.id.loginAction).performClick()

        val secret = NetworkManager::class.java.getDeclaredField("clientSecret").apply { isAccessible = true }.get(NetworkManager)
        assertEquals(GeneralPrefs.getOauthSecret(screen), secret)
        assertNotEquals(screen.clientId, secret)
    }

    @Test
    fun registeringOpensASessionForTheNewAccount() {
        val completions = Completions()
        EventBus.getDefault().register(completions)
        try {
            val screen = open()
            screen.findViewById<View>(R.id.registerTab).performClick()
            screen.findViewById<EditText>(R.id.registerFullNameField).setText("Ann")
            screen.findViewById<EditText>(R.id.registerEmailField).setText("ann@example.com")
            screen.findViewById<EditText>(R.id.registerPasswordField).setText("secret-pw")

            screen.findViewById<View>(R.id.registerAction).performClick()
            for (i in 0 until 300) {
                ShadowLooper.idleMainLooper()
                if (completions.events.isNotEmpty()) break
                Thread.sleep(20)
            }

            assertEquals(completions.events.map { "${it.authType} ${it.isLogin} ${it.statusCode} ${it.errorTitle}" }.toString(), 1, completions.events.size)
            assertEquals(null, completions.events[0].errorTitle)
            assertTrue(store.permanentAccessToken.isNotEmpty())
        } finally {
            EventBus.getDefault().unregister(completions)
        }
    }
}
