/*
 * Robolectric tests of SplashActivity against the account flows from OAuthTestSupport. One test
 * marks first run, FTU and consent as done, then waits for the anonymous token and the main
 * screen. The other starts from an anonymous session with FTU not yet completed. It accepts the
 * updated terms and checks the tracked event, the onboarding screen and the consent date stored on
 * the server user.
 */
package com.brarilia.vpn.ui.splash

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.OAuthTestSupport
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.vpn.R
import com.brarilia.vpn.core.tracking.EventTracker
import com.brarilia.vpn.ui.ftu.FTUActivity
import com.brarilia.vpn.ui.main.Navigator
import com.brarilia.vpn.ui.start.GdprUpdateFragment
import com.brarilia.vpn.util.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** The splash against the account stand-in. */
@RunWith(RobolectricTestRunner::class)
class SplashAccountTest : OAuthTestSupport() {

    @Test
    fun withBillingTheAccountIsSetUpAndTheTimerOpensTheMainScreen() {
        // Installs a package named com.android.vending, which separates this billing case from the
        // others.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.android.vending"
            applicationInfo = ApplicationInfo().apply { packageName = "com.android.vending" }
        })
        AppPreferences.setFirstRunDone(context)
        AppPreferences.setFtuCompleted(context)
        // Stores the consent time as now, so the splash has all three markers set and asks
        // nothing.
        SharedPreferencesUtilities.putLong(context, SplashActivity.USER_CONSENT, System.currentTimeMillis())

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        // Waits for both the anonymous access token and a started activity, so the account setup
        // has finished before the destination is checked.
        idleUntil { store.anonymousAccessToken.isNotEmpty() && shadowOf(splash).peekNextStartedActivity() != null }
        assertEquals(Navigator.MAIN_ACTIVITY, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun anAnonymousUserAcceptsTheUpdatedTermsAndTheConsentIsSent() {
        newAnonymousSession()
        // FTU is not marked completed here, which is why accepting leads to FTUActivity rather
        // than the main screen.
        AppPreferences.setFirstRunDone(context)

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val update = splash.fragmentManager.findFragmentById(R.id.frame_container) as GdprUpdateFragment
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        // Remembers the event count, so only events tracked after the click are searched.
        val before = EventTracker.trackedEvents.size
        update.view.findViewById<android.view.View>(R.id.gdpr_accept).performClick()

        assertEquals(FTUActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        idleUntil { EventTracker.trackedEvents.drop(before).any { it.name == "User Consent Sent" } }
        // Fetches the user from the server and expects "ok", so getUserData below holds the
        // server's current copy.
        val user = await { OAuthController(store).fetchUser(it) }
        assertEquals("ok", user)
        val consent = SharedPreferencesUtilities.getLong(context, SplashActivity.USER_CONSENT)
        // The server-side gdpr_consent attribute must equal the stored consent timestamp in the
        // form getConsentDate produces.
        assertEquals(OAuthApiUtils.getConsentDate(consent), attributes(store.getUserData()).getString("gdpr_consent"))
    }
}
