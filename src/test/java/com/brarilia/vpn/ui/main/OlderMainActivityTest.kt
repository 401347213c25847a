/*
 * Robolectric tests for the older main screen, MainActivity, and its navigation drawer. Each test
 * seeds the global VpnStatus state, builds the activity through its full lifecycle and drives it
 * with drawer clicks, EventBus posts or a real BrariliaOpenVpnService. The VpnStatus singleton,
 * the default EventBus and the account session from OAuthTestSupport are process-wide, so each
 * test sets the state it needs before building the screen. The helpers find the shown fragment,
 * collect visible texts and locate drawer rows by their label.
 */
package com.brarilia.vpn.ui.main

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.brarilia.common.events.LicensingTrackingEvent
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.OAuthTestSupport
import com.brarilia.stubs.server.MixpanelApi
import com.brarilia.vpn.InstallReceiver
import com.brarilia.vpn.R
import com.brarilia.vpn.eventbus.ActionNotificationEvent
import com.brarilia.vpn.eventbus.VpnStatusEvent
import com.brarilia.vpn.service.BrariliaOpenVpnService
import com.brarilia.vpn.ui.about.AboutActivity
import com.brarilia.vpn.ui.authentication.SetupAccountActivity
import com.brarilia.vpn.ui.iab.BillingVpnActivity
import com.brarilia.vpn.wifimanagement.ui.WifiManagementActivity
import com.facebook.ads.AdView
import de.blinkt.openvpn.VpnProfile
import de.blinkt.openvpn.core.ProfileManager
import de.blinkt.openvpn.core.VpnStatus
import de.greenrobot.event.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import shared.core.vpn.data.tracking.HeartbeatTracker
import java.io.File

/** The older native main screen (ui/main/MainActivity) and its drawer. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class OlderMainActivityTest : OAuthTestSupport() {

    /**
     * Sets the VPN state before building, because the fragment the screen shows on creation
     * depends on it. setup() runs create, start, resume and visible, so views are laid out when
     * this returns.
     */
    private fun open(state: String = "NOPROCESS"): MainActivity {
        VpnStatus.updateStateString(state, "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Returns null when nothing has been added to the frame container yet, which is why callers
     * use !! or an `is` check.
     */
    private fun shownFragment(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.frame_container)

    /**
     * Walks the view tree depth first and collects the text of every TextView, including EditText
     * and Button subclasses. Views that are neither TextView nor ViewGroup, such as images, add
     * nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Finds the drawer row whose label view matches the given string resource. Rows without a
     * label view are skipped by the safe call. first throws NoSuchElementException when no row
     * matches, which fails the test.
     */
    private fun row(activity: MainActivity, label: Int): View {
        val rows = activity.findViewById<ViewGroup>(R.id.drawer_items)
        return (0 until rows.childCount).map { rows.getChildAt(it) }
                .first { it.findViewById<TextView?>(R.id.label)?.text == activity.getString(label) }
    }

    @Test
    fun opensInEachConnectionState() {
        // Pairs each state string given to open() with the fragment class the screen is expected
        // to show in that state.
        for ((state, fragment) in listOf("NOPROCESS" to DisconnectedFragment::class.java,
                "WAIT" to ConnectingFragment::class.java, "CONNECTED" to ConnectedFragment::class.java)) {
            val activity = open(state)
            assertEquals(fragment, shownFragment(activity)!!.javaClass)
            val root = activity.window.decorView
            // Width and height are raised to at least 1 because Bitmap.createBitmap throws on a
            // zero dimension, as on a decor view that was never measured.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The output directory is created first, because opening an output stream in a missing
            // directory throws.
            File("target/screens").mkdirs()
            // Writes one PNG per state, for example target/screens/older_main_WAIT.png. Quality
            // 100 is ignored for lossless PNG.
            File("target/screens/older_main_$state.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    @Test
    fun freeUsersSeeTheAdAndTheUpgradeButton() {
        val activity = open()
        // The first child of the ads container is expected to be the ad view, and the cast fails
        // the test otherwise.
        val ad = activity.findViewById<ViewGroup>(R.id.ads_container).getChildAt(0) as AdView
        assertEquals(activity.getString(R.string.facebook_ads_placeholder_id), ad.placementId)
        assertEquals(1, ad.childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.upgrade_button).visibility)
        // A free user who is not signed in should see the drawer's login entry somewhere in the
        // drawer content.
        assertTrue(texts(activity.findViewById(R.id.vpn_drawer_content)).contains(activity.getString(R.string.drawer_login)))
    }

    @Test
    fun eventsUpdateTheScreen() {
        val activity = open()
        // VpnStatusEvent carries no state of its own, so the global status is changed before the
        // event is posted.
        VpnStatus.updateStateString("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED)
        EventBus.getDefault().post(VpnStatusEvent())
        EventBus.getDefault().post(ActionNotificationEvent("Network trusted"))
        // Events are delivered asynchronously, so the test waits for the fragment swap before
        // checking the notification text.
        idleUntil { shownFragment(activity) is ConnectedFragment }
        assertTrue(texts(activity.window.decorView).contains("Network trusted"))

        // The licensing event with empty lists and count 1 must make the screen finish and start a
        // fresh MainActivity.
        EventBus.getDefault().post(LicensingTrackingEvent(emptyList(), emptyList(), "call", 1))
        idleUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun theStateFollowsTheVpnServiceAPickedLocationStarts() {
        val profile = VpnProfile("Lisbon").apply { mServerName = "localhost" }
        ProfileManager.getInstance(context).addProfile(profile)
        ShadowVpnService.setPrepareResult(null) // the user gave the VPN consent before
        // Unlike open(), this passes the state_noprocess message resource rather than 0, so the
        // activity is built directly below.
        VpnStatus.updateStateString("NOPROCESS", "", de.blinkt.openvpn.R.string.state_noprocess, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(DisconnectedFragment::class.java, shownFragment(activity)!!.javaClass)
        row(activity, R.string.drawer_location).performClick()
        val locations = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Looks up the position of the Lisbon entry among the dialog's items. It is then used as
        // both position and id, and no row view is passed.
        val lisbon = (0 until locations.adapter.count).first { locations.adapter.getItem(it) == "Lisbon" }
        locations.performItemClick(null, lisbon, lisbon.toLong())

        // Builds the service from the intent the activity started when the location was picked, so
        // the service runs with exactly what the screen sent.
        val service = Robolectric.buildService(BrariliaOpenVpnService::class.java, shadowOf(activity).nextStartedService)
        try {
            // startCommand with flags 0 and start id 1 brings the service up. The screen must then
            // follow it to the connected state.
            service.create().startCommand(0, 1)
            idleUntil { shownFragment(activity) is ConnectedFragment }
            service.get().onRevoke() // the system takes the VPN away
            idleUntil { shownFragment(activity) is DisconnectedFragment }
        } finally {
            // Runs even when a wait above times out, so the service is ended before the next test.
            service.get().endVpnService()
        }
    }

    @Test
    fun aSignInFromTheDrawerRefreshesIt() {
        // Creates the account on the test server, then starts a new anonymous session, so the
        // device is signed out while the account still exists.
        newAnonymousSession()
        register("ann@example.com")
        newAnonymousSession()
        VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        row(activity, R.string.drawer_login).performClick()
        // As on a phone, the full-screen sign-in stops the main screen while it runs.
        main.pause().stop()
        val started = shadowOf(activity).nextStartedActivityForResult
        val login = Robolectric.buildActivity(SetupAccountActivity::class.java, started.intent).setup().get()
        login.findViewById<EditText>(R.id.auth_email).setText("ann@example.com")
        login.findViewById<EditText>(R.id.auth_password).setText("secret-pw")
        login.findViewById<View>(R.id.auth_submit).performClick()
        idleUntil { login.isFinishing }
        // Mirrors the platform order, in which onActivityResult reaches the activity after onStart
        // and before onResume. The sign-in result is therefore delivered between start and resume.
        main.restart().start()
        shadowOf(activity).receiveResult(started.intent, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        main.resume()
        idleUntil { activity.findViewById<TextView>(R.id.drawer_email).text == "ann@example.com" }
    }

    @Test
    fun drawerEntriesOpenTheirScreens() {
        val profile = VpnProfile("Frankfurt")
        ProfileManager.getInstance(context).addProfile(profile)
        val activity = open()
        row(activity, R.string.drawer_location).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue((0 until dialog.listView.adapter.count).any { dialog.listView.adapter.getItem(it) == "Frankfurt" })

        // Each drawer label paired with the activity its row must start.
        val screens = listOf(R.string.drawer_settings to VPNSettingsActivity::class.java,
                R.string.drawer_wifi_management to WifiManagementActivity::class.java,
                R.string.drawer_about to AboutActivity::class.java,
                R.string.drawer_login to SetupAccountActivity::class.java)
        for ((label, screen) in screens) {
            row(activity, label).performClick()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(screen.name, intent.component!!.className)
            // Every screen except sign-in is also built with the received intent, so a missing
            // extra or a broken layout fails here.
            if (screen != SetupAccountActivity::class.java) Robolectric.buildActivity(screen, intent).setup()
        }
        // The login click in the loop was started for a result, so it is also queued for
        // nextStartedActivityForResult. It must carry the sign-in action.
        assertEquals(SetupAccountActivity.ACTION_SIGN_IN, shadowOf(activity).nextStartedActivityForResult.intent.action)

        activity.findViewById<View>(R.id.upgrade_button).performClick()
        val upgrade = shadowOf(activity).nextStartedActivity
        assertEquals(BillingVpnActivity::class.java.name, upgrade.component!!.className)
        Robolectric.buildActivity(BillingVpnActivity::class.java, upgrade).setup()
    }

    @Test
    fun offlineLoginShowsNoInternet() {
        val activity = open()
        // A null active network makes the device look offline before the login row is clicked.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        row(activity, R.string.drawer_login).performClick()
        idleUntil { texts(activity.window.decorView).contains(activity.getString(R.string.txt_no_internet_connection)) }
        // Offline, the click only shows the message and starts no screen.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun autoLoginWithTheReferrerToken() {
        initSession()
        register("ann@example.com")
        newAnonymousSession()
        // Stores a login code issued for the registered account under the referrer token key
        // before the screen opens. Opening alone must then sign the device in.
        SharedPreferencesUtilities.putString(context, InstallReceiver.PREFS_REFERRER_TOKEN_KEY, api.issueLoginCode("ann@example.com"))
        val activity = open()
        idleUntil { activity.findViewById<TextView>(R.id.drawer_email).text == "ann@example.com" }
    }

    @Test
    fun appStartIsTracked() {
        val mixpanel = MixpanelApi.register(server)
        // The tracker is pointed at the test server, with the trailing slash of the base URL
        // removed.
        HeartbeatTracker.serverUrl = server.baseUrl().removeSuffix("/")
        HeartbeatTracker.init()
        open()
        // Flushing sends the queued events now instead of leaving them to the library's batching.
        HeartbeatTracker.getMixpanel().flush()
        // Waits up to 20_000 (the timeout handed to awaitEvent) for the server to receive an "App
        // Start" event.
        assertNotNull(mixpanel.awaitEvent("App Start", 20_000))
    }
}
