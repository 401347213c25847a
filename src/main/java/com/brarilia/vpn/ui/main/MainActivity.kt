/*
 * Runs the VPN app's main screen. It puts one of three fragments (connected, disconnected or
 * connecting) into a frame based on VpnStatus's last state string, builds a side drawer whose
 * items and header depend on sign-in and pro status, and loads or hides an ad. onCreate sets the
 * theme, views, drawer and ad, then picks the first fragment; onResume registers with EventBus and
 * repeats the drawer, auto-login and fragment steps; onStop unregisters. Bus events show
 * snackbars, rebuild the drawer, swap fragments, or restart the whole task when licensing changes.
 * The companion's resumed and firstOpen flags are static, so every instance in the process shares
 * them.
 */
package com.brarilia.vpn.ui.main

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import com.google.android.material.snackbar.Snackbar
import androidx.core.app.NotificationManagerCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.brarilia.billinglibrary.presenter.BillingPresenter
import com.brarilia.common.events.LicensingTrackingEvent
import com.brarilia.common.services.Events
import com.brarilia.common.ui.DrawerBuilder
import com.brarilia.common.utils.NetworkConnectionManager
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.model.UserProfile
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.R
import com.brarilia.vpn.eventbus.ActionNotificationEvent
import com.brarilia.vpn.eventbus.AutoLoginEvent
import com.brarilia.vpn.eventbus.LoginSuccess
import com.brarilia.vpn.eventbus.VpnStatusEvent
import com.brarilia.vpn.controller.mixpanel.MixpanelTracker
import com.brarilia.vpn.receiver.NotificationActionReceiver
import com.brarilia.vpn.ui.about.AboutActivity
import com.brarilia.vpn.ui.authentication.SetupAccountActivity
import com.brarilia.vpn.ui.iab.BillingVpnActivity
import com.brarilia.vpn.util.ActivityBillingHelper
import com.brarilia.vpn.util.AdsHelper
import com.brarilia.vpn.util.AccountUtils
import com.brarilia.vpn.util.AppPreferences
import com.brarilia.vpn.util.ProUtils
import com.brarilia.vpn.util.ThemeHelper
import com.brarilia.vpn.util.tracking.TrackingHelper
import com.brarilia.vpn.wifimanagement.ui.WifiManagementActivity

import de.blinkt.openvpn.core.VpnStatus
import de.greenrobot.event.EventBus

/**
 * Drawer taps arrive through onDrawerClickListener, which closes the drawer after acting on the
 * tapped item.
 */
class MainActivity : AppCompatActivity(), DrawerBuilder.DrawerClickListener {
    private lateinit var drawerLayout: DrawerLayout
    private lateinit var menuLayout: FrameLayout
    private lateinit var drawerLayoutBuilder: DrawerBuilder
    private var adContainer: ViewGroup? = null
    /**
     * Because this is a constant false, the reloadFragments checks in updateFragmentForState never
     * force a new fragment: an existing fragment found by tag is always reused.
     */
    private val reloadFragments: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pro theme must be chosen before super.onCreate and setContentView, or the views
        // would be inflated with the default theme.
        ProUtils.initialize(applicationContext)
        if (ProUtils.isPro) {
            setTheme(R.style.Pro_AppTheme_NoActionBar)
        }

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // instantiate any views
        menuLayout = findViewById(R.id.vpn_drawer_content)
        drawerLayout = findViewById(R.id.drawer_layout)

        // using toolbar as ActionBar
        setSupportActionBar(findViewById<Toolbar>(R.id.mainActivityToolbar))

        ProUtils.initialize(this)

        if (ProUtils.isPro) {
            findViewById<Toolbar>(R.id.mainActivityToolbar).setNavigationIcon(R.drawable.ic_pro_drawer_menu)
            findViewById<Toolbar>(R.id.mainActivityToolbar).setBackgroundResource(R.color.pro_layout_background_color)
        } else {
            findViewById<Toolbar>(R.id.mainActivityToolbar).setNavigationIcon(R.drawable.ic_drawer_menu)
            findViewById<Toolbar>(R.id.mainActivityToolbar).setBackgroundResource(R.color.color_layout_background_white)
        }

        // The toolbar's navigation icon opens the drawer from the start edge, so it slides in from
        // the left in left-to-right layouts.
        findViewById<Toolbar>(R.id.mainActivityToolbar).setNavigationOnClickListener { drawerLayout.openDrawer(Gravity.START) }

        val actionBar = supportActionBar
        actionBar?.show()

        val intentAction = intent.action
        // This action reaches the activity when the VPN was cut off at the traffic limit, and the
        // reason is shown once on launch, not again when the activity is recreated.
        if (savedInstanceState == null && ACTION_DISCONNECTED == intentAction) {
            Snackbar.make(menuLayout, R.string.traffic_limit_bound_message, Snackbar.LENGTH_LONG).show()
        }

        // Cancel the notification if it was shown
        val notificationManager = NotificationManagerCompat.from(this@MainActivity)
        // Cancelling only works if this is the same id the receiver used when it posted the
        // notification.
        notificationManager.cancel(NotificationActionReceiver.REQUEST_CODE_VPN_NOT_USED)

        setupDrawer()

        // firstOpen is a companion field, so Mixpanel is set up once per process and not again
        // when the activity is recreated.
        if (firstOpen) {
            MixpanelTracker.initialize(MixpanelTracker.getDistinctId())
            firstOpen = false
        }

        adContainer = findViewById(R.id.ads_container)
        // If the layout has no ads_container, the error is logged and the ad step is skipped.
        if (adContainer == null) {
            Log.e(TAG, "adContainer is null")
        } else {

            val placementId = getString(R.string.facebook_ads_placeholder_id)


            ProUtils.initialize(this)
            // Free users get an ad loaded with the placement id string. For pro users the
            // container is set to GONE, so it takes up no space.
            if (!ProUtils.isPro) {
                AdsHelper.loadAd(this, adContainer as ViewGroup, placementId)
            } else {
                (adContainer as ViewGroup).setVisibility(View.GONE)
            }
        }

        val billingHelper = ActivityBillingHelper(this)
        BillingPresenter(billingHelper)

        // The first fragment comes from the last known VPN state, so a relaunch during an active
        // connection opens on the matching screen.
        val vpnStatus = VpnStatus.getLastState()
        updateFragmentForState(vpnStatus)
    }

    private fun setupDrawer() {
        drawerLayoutBuilder = DrawerBuilder(this).withHeader().withLogo()

        val applicationContext = applicationContext
        ProUtils.initialize(applicationContext)
        // Pro users get the dark about icon, which stands out on the dark pro drawer background.
        val about: Int
        if (ProUtils.isPro) {
            about = R.drawable.ic_about_dark
        } else {
            about = R.drawable.ic_about
        }

        // onDrawerClickListener treats 0 to 4 as location, settings, Wi-Fi management, about and
        // login, the same order these items are added here.
        drawerLayoutBuilder.addItem(R.drawable.ic_change_location, R.string.drawer_location)
        drawerLayoutBuilder.addItem(R.drawable.ic_drawer_settings, R.string.drawer_settings)
        drawerLayoutBuilder.addItem(R.drawable.ic_drawer_auto_connect, R.string.drawer_wifi_management)
        drawerLayoutBuilder.addItem(about, R.string.drawer_about)
        // The login item appears if either check fails. A user who is signed in but for whom
        // ProUtils reports no account still sees it.
        if (!AccountUtils.isSignedIn(BrariliaVPNApplication.instance) || !ProUtils.hasAccount()) {
            drawerLayoutBuilder.addItem(R.drawable.ic_login, R.string.drawer_login)
        }
        if (AccountUtils.isSignedIn(BrariliaVPNApplication.instance)) {
            val userJson = AppPreferences.getUserJson(this)
            val profile = UserProfile(userJson)
            val profilePicture = profile.picture(this)
            drawerLayoutBuilder.setProfilePicture(BitmapFactory.decodeByteArray(profilePicture, 0, profilePicture.size))
            drawerLayoutBuilder.setEmail(profile.email)
            // Example: a first name Jo and a last name Ng give "Jo Ng". Only a first name gives
            // "Jo " with a trailing space. With neither, the name stays blank.
            val firstName = profile.firstName
            val lastName = profile.lastName
            var name = ""
            if (!TextUtils.isEmpty(firstName)) {
                name += firstName + " "
            }
            if (!TextUtils.isEmpty(lastName)) {
                name += lastName
            }
            drawerLayoutBuilder.setName(name)
        } else {
            drawerLayoutBuilder.setDefaultProfilePicture()
            drawerLayoutBuilder.setName(getString(R.string.txt_drawer_name_not_registered))
        }
        // The pro recolouring comes last, after the list is built, attached and pruned, so it
        // reaches the item views that actually remain.
        drawerLayoutBuilder.build()
        drawerLayoutBuilder.attachTo(menuLayout)
        setDrawerEnabled(drawerLayoutBuilder, ProUtils.isPro)
        drawerLayoutBuilder.hideUnusedItems()
        drawerLayoutBuilder.mainLayout.findViewById<View>(R.id.share_content).setVisibility(View.GONE)
        if (ProUtils.isPro) {
            applyProDrawerTheme()
        }
    }

    /**
     * Walks the drawer list's children. Rows with drawer_item_layout_top get the pro background
     * and a white label, divider rows get the pro divider colour, and any other child is left as
     * is.
     */
    private fun applyProDrawerTheme() {

        val drawerContent = drawerLayoutBuilder.mainLayout.findViewById<LinearLayout>(R.id.drawer_layout_main_layout)
        drawerContent.setBackgroundColor(ThemeHelper.getThemeColor(this@MainActivity, R.color.pro_layout_background_color))

        val drawerList = drawerLayoutBuilder.contextLayout
        val listCount = drawerList.childCount
        // The range is empty when the list has no children, so nothing runs.
        for (i in 0..listCount - 1) {
            val drawerListItem = drawerList.getChildAt(i)

            if (null != drawerListItem) {
                val drawerItemLayout = drawerListItem.findViewById<View?>(R.id.drawer_item_layout_top)
                if (null != drawerItemLayout) {
                    drawerItemLayout.setBackgroundColor(ThemeHelper.getThemeColor(this@MainActivity, R.color.pro_layout_background_color))
                    val textview = drawerItemLayout.findViewById<TextView>(R.id.label)
                    textview.setTextColor(ThemeHelper.getThemeColor(this@MainActivity, R.color.pro_text_white_color))
                } else {
                    val drawerItemDivider = drawerListItem.findViewById<View?>(R.id.drawer_divider_layout_top)
                    if (null != drawerItemDivider) {
                        drawerItemDivider.setBackgroundColor(ThemeHelper.getThemeColor(this@MainActivity, R.color.pro_text_normal_color))
                    }
                }
            }

        }
    }

    public override fun onResume() {
        super.onResume()
        resumed = true
        // The check keeps a resume without a stop in between from registering twice. Registration
        // lasts until onStop, not onPause.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // The pro status may have changed while another screen was in front, so the upgrade
        // entry's visibility is checked again on every resume.
        updateDrawerState()

        TrackingHelper.trackAppStart()

        autoLoginIfRequested(this)

        ThemeHelper.applyTheme(applicationContext)
        // Status changes that happened while the activity was stopped had no subscriber, so the
        // fragment is brought up to date here.
        val vpnStatus = VpnStatus.getLastState()
        updateFragmentForState(vpnStatus)
    }

    private fun updateDrawerState() {
        ProUtils.initialize(BrariliaVPNApplication.instance)
        setDrawerEnabled(drawerLayoutBuilder, ProUtils.isPro)
    }

    /**
     * The sign-in screen covers and stops this one, so its LoginSuccess finds no subscriber here;
     * the drawer is refreshed when the sign-in started from it returns.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result code for this request, including a cancelled sign-in, rebuilds the drawer.
        // The header always matches the stored sign-in state.
        if (requestCode == REQUEST_LOGIN) {
            onEventMainThread(LoginSuccess())
        }
    }

    fun onEventMainThread(event: ActionNotificationEvent) {
        // The snackbar is anchored to the drawer layout, so it shows whether or not the drawer is
        // open.
        Snackbar.make(drawerLayout, event.message, Snackbar.LENGTH_SHORT).show()
    }

    fun onEventMainThread(event: AutoLoginEvent) {
        // Runs the same checks as onResume: it only signs in when no one is signed in, the network
        // is up and a referral token is stored.
        autoLoginIfRequested(applicationContext)
    }

    fun onEventMainThread(event: LoginSuccess) {
        // Rebuilding the drawer refreshes the login item, picture, email and name.
        // updateDrawerState then reads pro status again from the application instance.
        setupDrawer()
        updateDrawerState()
    }

    fun onEventMainThread(event: VpnStatusEvent) {
        // Skipping this while finishing avoids fragment transactions on an activity that is being
        // torn down. The state is read from VpnStatus, not from the event.
        if (!isFinishing) {
            val vpnStatus = VpnStatus.getLastState()
            updateFragmentForState(vpnStatus)
        }
    }

    /**
     * On a licensing change, clearing the task and starting a new MainActivity makes onCreate run
     * again, so the theme, toolbar, drawer and ad match the new pro status. finish ends this
     * instance.
     */
    fun onEventMainThread(event: LicensingTrackingEvent) {

        ProUtils.initialize(this)
        ProUtils.isPro

        val intent = Intent(this, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }


    override fun onStop() {
        super.onStop()
        // Clearing resumed here makes isResumed report false from the moment the activity is
        // stopped.
        resumed = false
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Events.getDefault().release()
    }

    /**
     * itemRes is a position for the list items but a view id for the upgrade button. App resource
     * ids are large values, so they do not clash with 0 to 4.
     */
    override fun onDrawerClickListener(view: View, itemRes: Int) {
        when (itemRes) {

            0 -> {
                MixpanelTracker.track("Change Location")
                // The location change is handed to whichever fragment is visible. If none is
                // visible, the safe call does nothing.
                attachedFragment?.changeLocation()
            }

            1 -> {
                MixpanelTracker.track("Settings")
                startActivity(Intent(this, VPNSettingsActivity::class.java))
            }

            2 -> startActivity(Intent(this, WifiManagementActivity::class.java))

            3 -> {
                MixpanelTracker.track("About")
                startActivity(Intent(this, AboutActivity::class.java))
            }

            4 -> {
                MixpanelTracker.track("Login/Register")
                if (NetworkConnectionManager.hasNetworkConnectivity(this)) {
                    // Sign-in is started for a result with REQUEST_LOGIN, so onActivityResult can
                    // rebuild the drawer when it returns.
                    SetupAccountActivity.Companion.startForResult(this, REQUEST_LOGIN, SetupAccountActivity.Companion.signInAction)
                } else {
                    Snackbar.make(view, R.string.txt_no_internet_connection, Snackbar.LENGTH_LONG).show()
                }
            }

            R.id.upgrade_button -> if (NetworkConnectionManager.hasNetworkConnectivity(this)) {
                startActivity(Intent(this, BillingVpnActivity::class.java))
            } else {
                Snackbar.make(view, R.string.txt_no_internet_connection, Snackbar.LENGTH_LONG).show()
            }
        }

        // This runs after every branch, including values no branch matches, so any tap closes the
        // drawer.
        drawerLayout.closeDrawer(Gravity.START)
    }

    /**
     * Auto-login only happens when no one is signed in, the network is up and a referral token is
     * stored. TextUtils.isEmpty is true for null, so the !! below is only reached with a non-null
     * token.
     */
    private fun autoLoginIfRequested(context: Context) {
        if (!AccountUtils.isSignedIn(BrariliaVPNApplication.instance)) {
            val referralToken = SharedPreferencesUtilities.getString(context,
                    "prefs_referrer_token")
            if (NetworkConnectionManager.hasNetworkConnectivity(context) && !TextUtils.isEmpty(referralToken)) {
                val helper = ThemeHelper()
                helper.autoLogin(applicationContext,
                        referralToken!!)
            }
        }
    }

    /**
     * Example: "CONNECTED" shows ConnectedFragment, "NOPROCESS" or "USER_VPN_PERMISSION_CANCELLED"
     * shows DisconnectedFragment, and any other state shows ConnectingFragment. A replace is only
     * committed when the chosen fragment is not already visible, so repeated events for the same
     * state do nothing.
     */
    private fun updateFragmentForState(state: String) {
        val fm: androidx.fragment.app.FragmentManager
        if (CONNECTED == state) {
            fm = supportFragmentManager
            var connectedFragment = fm.findFragmentByTag("FragmentConnected")
            if (connectedFragment == null || reloadFragments) {
                connectedFragment = ConnectedFragment()
            }
            if (!connectedFragment!!.isVisible) {
                // commitAllowingStateLoss is used because bus events can arrive after the state
                // has been saved but before onStop unregisters. A plain commit would throw at that
                // point.
                fm.beginTransaction().replace(R.id.frame_container, connectedFragment, "FragmentConnected").commitAllowingStateLoss()
            }

        } else if (USER_VPN_PERMISSION_CANCELLED == state || NOPROCESS == state) {
            fm = supportFragmentManager
            var disconnectedFragment = fm.findFragmentByTag("FragmentDisconnected")
            if (disconnectedFragment == null || reloadFragments) {
                disconnectedFragment = DisconnectedFragment()
            }
            if (!disconnectedFragment!!.isVisible) {
                fm.beginTransaction().replace(R.id.frame_container, disconnectedFragment, "FragmentDisconnected").commitAllowingStateLoss()
            }
        } else {
            fm = supportFragmentManager
            var connectingFragment = fm.findFragmentByTag("FragmentConnecting")
            if (connectingFragment == null || reloadFragments) {
                connectingFragment = ConnectingFragment()
            }
            if (!connectingFragment!!.isVisible) {
                fm.beginTransaction().replace(R.id.frame_container, connectingFragment, "FragmentConnecting").commitAllowingStateLoss()
            }
        }
    }

    /**
     * Checks the disconnected, connecting and connected tags in that order and returns the first
     * visible fragment as FragmentBase, or null when none is visible.
     */
    val attachedFragment: FragmentBase?
        get() {
            val disconnectedFragment = supportFragmentManager.findFragmentByTag("FragmentDisconnected")
            if (disconnectedFragment != null && disconnectedFragment.isVisible) {
                return disconnectedFragment as FragmentBase?
            }

            val connectingFragment = supportFragmentManager.findFragmentByTag("FragmentConnecting")
            if (connectingFragment != null && connectingFragment.isVisible) {
                return connectingFragment as FragmentBase?
            }

            val connectedFragment = supportFragmentManager.findFragmentByTag("FragmentConnected")
            return if (connectedFragment != null && connectedFragment.isVisible) {
                connectedFragment as FragmentBase?
            } else null

        }

    /**
     * The public getters let other classes read the private action, state and request-code
     * constants.
     */
    companion object {

        val actionDisconnected: String
            get() = ACTION_DISCONNECTED

        val connected: String
            get() = CONNECTED

        val requestLogin: Int
            get() = REQUEST_LOGIN

        private var resumed = false

        /**
         * This is true from onResume to onStop of the latest instance. The setter lets other code
         * change the shared flag directly.
         */
        var isResumed: Boolean
            get() = resumed
            set(pResume) {
                resumed = pResume
            }

        private val TAG = "MainActivity"

        private val ACTION_DISCONNECTED = "com.brarilia.vpn.ui.main.ACTION_DISCONNECTED"

        private val CONNECTED = "CONNECTED"

        private val NOPROCESS = "NOPROCESS"
        private val USER_VPN_PERMISSION_CANCELLED = "USER_VPN_PERMISSION_CANCELLED"
        /**
         * This is the request code for sign-in that onActivityResult checks to know the drawer
         * needs rebuilding.
         */
        private val REQUEST_LOGIN = 115

        private var firstOpen = true

        /**
         * Both branches pass !enabled, so the upgrade entry shows for non-pro users and hides for
         * pro users. A null builder makes the !! throw.
         */
        private fun setDrawerEnabled(builder: DrawerBuilder?, enabled: Boolean) {
            if (enabled) {
                builder!!.setUpgradeVisible(!enabled)
            } else {
                builder!!.setUpgradeVisible(!enabled)
            }
        }
    }
}
