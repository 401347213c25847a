/*
 * Hosts SsoNativeFragment in a bare FragmentActivity that implements its UIAuthLister interface
 * and records each callback as a string. One test checks that a filled login form is passed on as
 * an email authentication with isLogin true. The other checks that an empty email shows the email
 * error without authenticating, and that the forgot-password action then reports that an error
 * came first.
 */
package com.brarilia.common.sso.nativeauth

import android.view.View
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import com.brarilia.common.R
import com.brarilia.common.ScreenShot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SsoNativeFragmentTest {

    /** A screen hosting the form, as the app's own screens would. */
    class Host : FragmentActivity(), SsoNativeFragment.UIAuthLister {
        val calls = mutableListOf<String>()
        override fun doLoginTabClick() {}
        override fun doRegisterTabClick() {}
        override fun doAuthentication(email: String?, password: String?, firstName: String?, authenticationType: String, isLogin: Boolean) {
            calls += "$authenticationType $email $password $isLogin"
        }
        override fun doForgotPassword(errorBefore: Boolean) {
            calls += "forgot $errorBefore"
        }
        override fun showLoginInfoDialog() {}
    }

    private fun open(): Host {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // commitNow adds the fragment synchronously, so its views can be found as soon as open
        // returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, SsoNativeFragment.newInstance()).commitNow()
        return host
    }

    @Test
    fun typedLoginIsHandedToTheScreen() {
        val host = open()
        ScreenShot.save(host.window.decorView, "sso_native_form")
        host.findViewById<EditText>(R.id.loginEmailField).setText("ana@example.com")
        host.findViewById<EditText>(R.id.loginPasswordField).setText("secret123")

        host.findViewById<View>(R.id.loginAction).performClick()

        // A recorded line holds the authentication type, email, password and isLogin in that
        // order, giving email, the typed values and true here.
        assertEquals(listOf("email ana@example.com secret123 true"), host.calls)
    }

    @Test
    fun anEmptyEmailStaysOnTheFormAndIsRememberedForForgotPassword() {
        val host = open()
        host.findViewById<EditText>(R.id.loginPasswordField).setText("secret123")

        host.findViewById<View>(R.id.loginAction).performClick()
        host.findViewById<View>(R.id.forgotPasswordAction).performClick()

        assertEquals(View.VISIBLE, host.findViewById<View>(R.id.loginEmailError).visibility)
        // Only the forgot call appears, so the empty email never reached doAuthentication. The
        // true argument reflects that the failed validation came first.
        assertEquals(listOf("forgot true"), host.calls)
    }
}
