/*
 * Decides where the app goes at launch. If no stored consent exists and this is not the first run,
 * it shows a GDPR welcome or update fragment and stops there. Otherwise initSettings picks the
 * next intent and, when purchases are supported, shows a progress dialog, starts OAuth
 * initialization with a listener and schedules a timer task, both given this activity. Leaving
 * goes through goNext or goNextForced; TrialDataEvent arrives through EventBus, registered from
 * onResume until onDestroy.
 */
package com.brarilia.vpn.ui.splash

import android.app.Fragment
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.common.utils.ProgressDialogUtil
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.R
import com.brarilia.vpn.core.fronting.FrontingChecker
import com.brarilia.vpn.core.tracking.EventTracker
import com.brarilia.vpn.ui.ftu.FTUActivity
import com.brarilia.vpn.ui.main.Navigator
import com.brarilia.vpn.ui.start.GdprUpdateFragment
import com.brarilia.vpn.ui.start.GdprWelcomeFragment
import com.brarilia.vpn.ui.start.SplashOauthInitListener
import com.brarilia.vpn.ui.start.SplashTimerTask
import com.brarilia.vpn.ui.start.UserConsentCallback
import com.brarilia.vpn.util.AccountUtils
import com.brarilia.vpn.util.AppPreferences
import com.brarilia.vpn.util.LicenseType
import com.brarilia.vpn.util.PurchaseSupport
import com.brarilia.vpn.util.auth.OauthInit
import com.brarilia.vpn.util.auth.SessionStore
import com.brarilia.vpn.util.purchase.PurchaseTrialUtil

import de.greenrobot.event.EventBus

import org.jetbrains.anko.doAsync

import timber.log.Timber

import java.util.Timer

class SplashActivity : AppCompatActivity() {

    private var isFirebaseRefreshFinished: Boolean = false
    /**
     * Assigned only in initSettings, so reading it from goNext or the event handler before
     * initSettings has run throws UninitializedPropertyAccessException.
     */
    lateinit var myIntent: Intent
    var progressDialog: ProgressDialogUtil? = null
    var purchaseTrialUtil: PurchaseTrialUtil? = null

    fun initSettings() {
        myIntent =
                if (AppPreferences.isFtuCompleted(this))
                    Navigator.getStartIntent(this)
                else
                    Intent(this, FTUActivity::class.java)

        // Without purchase support there is no dialog, OAuth or timer, and navigation happens at
        // once.
        if (PurchaseSupport.isSupported(this)) {
            try {
                progressDialog = ProgressDialogUtil(this)
                progressDialog?.show(getString(R.string.QueryingInformationFromServer))
            } catch (exception: WindowManager.BadTokenException) {
                Timber.d(exception)
            }
            OauthInit.init(applicationContext, SplashOauthInitListener(this@SplashActivity, myIntent))
            // Non-daemon thread that runs the task once, 5000 ms from now.
            Timer("SplashScreen", false).schedule(SplashTimerTask(this@SplashActivity), 5000)
        } else goNextForced(myIntent)
    }

    private fun initTrialInformation() {
        val trialPeriod = SharedPreferencesUtilities.getString(BrariliaVPNApplication.instance, "TRIAL_DURATION_KEY")
        // A PurchaseTrialUtil is created only when none exists and no trial duration is stored
        // yet.
        if (purchaseTrialUtil == null) {
            if (trialPeriod.isEmpty()) {
                purchaseTrialUtil = PurchaseTrialUtil(this@SplashActivity)
            }
        }
    }

    fun showUpdateGDPR() {
        // Reusing the tagged fragment avoids adding a duplicate; commitAllowingStateLoss still
        // commits if the activity state was already saved.
        var fragment: Fragment? = fragmentManager.findFragmentByTag("FragmentGdprUpdate")
        if (fragment == null) fragment = GdprUpdateFragment()
        if (!fragment.isVisible)
            fragmentManager.beginTransaction().replace(R.id.frame_container,
                    fragment, "FragmentGdprUpdate").commitAllowingStateLoss()
    }

    fun showWelcomeGDPR() {
        var fragment: Fragment? = fragmentManager.findFragmentByTag("FragmentGdprWelcome")
        if (fragment == null) fragment = GdprWelcomeFragment()
        if (!fragment.isVisible)
            fragmentManager.beginTransaction().replace(R.id.frame_container,
                    fragment, "FragmentGdprWelcome").commitAllowingStateLoss()
    }

    private fun updateUserConsent() {
        val context = BrariliaVPNApplication.instance
        val anonymousToken = SessionStore.getAnonymousAccessToken()
        // Only anonymous users with a token send the stored consent timestamp to the server.
        if (!AccountUtils.isSignedIn(context) && anonymousToken.isNotEmpty()) {
            val timestamp = SharedPreferencesUtilities.getLong(context, USER_CONSENT)
            val api = OAuthController(SessionStore)
            val callback = UserConsentCallback()
            api.updateUserConsent(timestamp, callback)
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reachability is checked off the main thread and only records an event; it never blocks
        // navigation.
        doAsync { if (!FrontingChecker.getInstance().isReachable(this@SplashActivity)) EventTracker.track("VPN BACKEND BLOCKED") }
        // This path shows a GDPR screen and skips initSettings entirely.
        if (!SharedPreferencesUtilities.hasConsent(this, USER_CONSENT) && !AppPreferences.isFirstRun(BrariliaVPNApplication.instance)) {
            EventTracker.track("First Time Open")
            setContentView(R.layout.activity_splash)
            Timber.d("No consent found")
            // An empty anonymous token shows the welcome screen; any token shows the update
            // screen.
            if (SessionStore.getAnonymousAccessToken().isEmpty()) showWelcomeGDPR() else showUpdateGDPR()
        } else initSettings()
    }


    public override fun onDestroy() {
        super.onDestroy()
        progressDialog?.dismiss()
        // Checked first because registration happens only in onResume.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }

    /**
     * EventBus delivers events to onEventMainThread methods on the main thread.
     */
    fun onEventMainThread(event: FTUActivity.TrialDataEvent) {
        if (!isFinishing) goNext(myIntent)
    }

    public override fun onResume() {
        super.onResume()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    fun goNext(intent: Intent) {
        val trialPeriod = SharedPreferencesUtilities.getString(BrariliaVPNApplication.instance, "TRIAL_DURATION_KEY")
        Timber.i("goNext trialPeriod = $trialPeriod")
        // With an empty stored duration and isTrialAvailable false, this returns and the splash
        // stays; any stored duration proceeds.
        if (trialPeriod.isEmpty() && !PurchaseTrialUtil.isTrialAvailable) return
        goNextForced(intent)
    }

    fun goNextForced(intent: Intent) {
        // Several callers can reach this; once finish() has run, later calls do nothing.
        if (isFinishing) return

        val hasLicense = LicenseType.get(BrariliaVPNApplication.instance).hasLicense()
        val active = AppPreferences.isActive()
        val isNotificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()

        EventTracker.trackPermissions(hasLicense, active, isNotificationsEnabled)

        // Clearing the trial helper's flag and dismissing the dialog happen before leaving so
        // nothing keeps updating this activity.
        purchaseTrialUtil?.isActive = false
        isFirebaseRefreshFinished = true
        doAsync { updateUserConsent() }
        progressDialog?.dismiss()
        // A permanent token with an incomplete account sends the user to login instead of the
        // chosen intent.
        if (!SessionStore.getPermanentAccessToken().isBlank() && !AccountUtils.isAccountComplete(this)) {
            AccountUtils.startLogin(this)
        } else {
            startActivity(intent)
        }
        // Runs on both branches, so the splash never stays in the back stack.
        finish()
    }

    companion object {
        const val USER_CONSENT = "USER_CONSENT"
    }
}
