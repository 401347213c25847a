/*
 * Robolectric tests for the web sign-in screen, VpnSsoWebActivity, against SsoLoginPages served by
 * the local test server. Setup registers an account, returns to an anonymous session, opens the
 * screen and loads the sign-in page. The tests then submit the page's form, call the WebView
 * client and chrome client directly, or pre-set cookies. They check the result code, the stored
 * token, user and device data, and popup handling.
 */
package com.brarilia.vpn.ui.sso

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.FrameLayout
import com.brarilia.common.R
import com.brarilia.common.ScreenShot
import com.brarilia.common.WebPages
import com.brarilia.common.database.Settings
import com.brarilia.common.sso.webview.SsoWebActivity
import com.brarilia.oauth2.OAuthTestSupport
import com.brarilia.stubs.server.SsoLoginPages
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class VpnSsoWebActivityTest : OAuthTestSupport() {

    private lateinit var screen: VpnSsoWebActivity
    private lateinit var page: String

    /**
     * Ann has signed up in the app on this device and is signed out again (a new anonymous session, as
     * after a reinstall); the web sign-in screen shows the site's page.
     */
    @Before
    fun openSignInPage() {
        // Registers the sign-in pages and points the screen at the test server before the activity
        // is built.
        SsoLoginPages.register(server, api)
        SsoWebActivity.ACCOUNTS_URL = server.baseUrl()
        // Registers an account, then starts a fresh anonymous session, so the page signs into an
        // account that already exists.
        newAnonymousSession()
        register("ann@example.com")
        newAnonymousSession()
        screen = Robolectric.buildActivity(VpnSsoWebActivity::class.java).setup().get()
        ScreenShot.saveFullScreen(screen.window.decorView, "sso_web")
        // The !! fails setup at once if the sign-in page did not load.
        page = WebPages.load(web())!!
    }

    private fun web() = screen.findViewById<WebView>(R.id.webView)

    @Test
    fun signingInOnTheSitesPageStoresTheSessionUserDeviceAndAppInstance() {
        // A successful submit leaves no new form to return, so null is expected.
        assertEquals(null, WebPages.submit(web(), page, mapOf("email" to "ann@example.com", "password" to "secret-pw")))
        idleUntil { screen.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertTrue(store.permanentAccessToken.isNotEmpty())
        assertEquals("ann@example.com", attributes(store.getUserData()).getString("email"))
        // The device id stored with the session must also be the one in Settings and in the app
        // instance's device relationship.
        assertEquals(store.oEdeviceId, Settings.readDeviceId())
        // The app instance is JSON:API, and the device id is read from
        // data[0].relationships.device.data.id.
        assertEquals(store.oEdeviceId, JSONObject(store.appInstance).getJSONArray("data").getJSONObject(0)
                .getJSONObject("relationships").getJSONObject("device").getJSONObject("data").getString("id"))
    }

    @Test
    fun aSignInThatLeftTheRefreshCookieOutEndsAsAnError() {
        // Only the access and lifetime cookies are set. There is no refresh cookie when the
        // completion URL is reached.
        CookieManager.getInstance().setCookie(SsoWebActivity.ACCOUNTS_URL, "prod_mobile_sso=access-1; Path=/")
        CookieManager.getInstance().setCookie(SsoWebActivity.ACCOUNTS_URL, "prod_mobile_lifetime_sso=3600; Path=/")

        // Calls the client with the completion URL directly, as if the page had navigated there.
        shadowOf(web()).webViewClient.shouldOverrideUrlLoading(web(), SsoWebActivity.AUTH_DONE)

        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
        assertEquals("", store.permanentAccessToken)
    }

    @Test
    fun aPopupThatClosesItselfLeavesTheSignInPage() {
        // The transport travels in a Message on the main looper, and onCreateWindow fills in its
        // webView with the new popup.
        val transport = web().WebViewTransport()
        shadowOf(web()).webChromeClient.onCreateWindow(web(), false, true,
                Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        val popup = transport.webView
        val container = screen.findViewById<FrameLayout>(R.id.container)
        // The popup must be added to the screen's container.
        assertEquals(container, popup.parent)

        // When the popup closes itself, it must be removed from the container and destroyed.
        shadowOf(popup).webChromeClient.onCloseWindow(popup)

        assertEquals(null, popup.parent)
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun aWrongPasswordKeepsTheFormAndSignsNobodyIn() {
        val again = WebPages.submit(web(), page, mapOf("email" to "ann@example.com", "password" to "wrong-pw"))

        // The server answers a wrong password with the form again, so the returned page holds the
        // error text and the screen stays open.
        assertTrue(again, again!!.contains("Wrong email or password"))
        assertFalse(screen.isFinishing)
        assertEquals("", store.permanentAccessToken)
    }
}
