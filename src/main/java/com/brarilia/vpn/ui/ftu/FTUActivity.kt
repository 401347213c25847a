/*
 * Runs the first-launch onboarding flow: a ViewPager of three fragment pages with a row of dot
 * indicators, where the last page is the register page. Page selections go through the page-change
 * listener into updateIndicators, which hides the dots on the register page and otherwise
 * highlights the dot for the current page. An intent URI containing the last-page marker opens the
 * flow directly on the register page. Foreground time is added up in whole seconds between
 * onResume and onPause and reported by onFtuCompleted. Trial purchases, from the sticky button or
 * through IPurchase, go to a PurchaseTrialUtil created in onCreate.
 */
package com.brarilia.vpn.ui.ftu

import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.brarilia.common.activities.BaseFragmentActivity
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.R
import com.brarilia.vpn.core.tracking.EventTracker
import com.brarilia.vpn.startup.StartupTasks
import com.brarilia.vpn.util.AppPreferences
import com.brarilia.vpn.util.PurchaseSupport
import com.brarilia.vpn.util.UpgradeDialog
import com.brarilia.vpn.util.purchase.IPurchase
import com.brarilia.vpn.util.purchase.PurchaseTrialUtil

import de.greenrobot.event.EventBus
import timber.log.Timber

class FTUActivity : BaseFragmentActivity(), IPurchase {

    private val PAGES = 3
    /**
     * Index of the last page; with three pages this is 2.
     */
    private val REGISTER = PAGES - 1

    var selectedPage = "FTU page Online Privacy"

    /**
     * One dot per page, so a dot's index in mIndicatorList matches its page index.
     */
    private val INDICATOR_COUNTER = PAGES
    private val PAGE_ONBOARDING_LAST = "page_onboarding_last"

    private var mPager: ViewPager? = null
    private var mAdapter: FTUPageAdapter? = null
    private val mIndicatorList = mutableListOf<ImageView>()
    private var mPageIndicatorContainer: ViewGroup? = null
    private val mOnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {}

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        override fun onPageSelected(position: Int) {
            updateIndicators(position)
        }
    }

    private var mTimeStampForeground: Long = 0

    private val ONE_SECOND_IN_MS: Long = 1000
    private var mTimeSpentInFtu: Long = 0

    lateinit var purchaseTrialUtil: PurchaseTrialUtil

    data class TrialDataEvent(val duration: String)

    class FTUPageAdapter(fm: FragmentManager, private val ftuActivity: FTUActivity) : FragmentPagerAdapter(fm) {
        override fun getCount(): Int {
            return ftuActivity.PAGES
        }

        /**
         * The register flag is true only for the last position, so only that fragment gets the
         * register layout.
         */
        override fun getItem(position: Int): Fragment = FTUPageFragment.newInstance(position, position == ftuActivity.REGISTER)
    }

    /**
     * Indexes mIndicatorList up to INDICATOR_COUNTER, so it must run only after onCreate has
     * inflated the dots. For example, selected = 1 gives the drawables normal, selected, normal.
     * On the register page the whole dot row is hidden instead.
     */
    private fun updateIndicators(selected: Int) {
        val trialPeriod = SharedPreferencesUtilities.getString(BrariliaVPNApplication.getAppContext(), "TRIAL_DURATION_KEY")
        Timber.i("updateIndicators selected = $selected, trialPeriod = $trialPeriod")

        if (REGISTER == selected) {
            mPageIndicatorContainer?.visibility = View.GONE
            initTrialButton("")
        } else {
            initTrialButton(trialPeriod)
            // The non-null assertion relies on onCreate having found the container before any page
            // is selected.
            mPageIndicatorContainer!!.visibility = View.VISIBLE
            for (i in 0 until INDICATOR_COUNTER) {
                val indicator = mIndicatorList[i]
                indicator.setImageResource(
                    if (i == selected)
                        R.drawable.page_indicator_selected_2
                    else
                        R.drawable.page_indicator_normal_2
                )
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ftu)

        purchaseTrialUtil = PurchaseTrialUtil(this)

        mPager = findViewById(R.id.pager)

        mPageIndicatorContainer = findViewById(R.id.page_indicator)

        // set up the ViewPager, attaching the adapter and setting up a listener for when the
        // user swipes between sections.
        mAdapter = FTUPageAdapter(supportFragmentManager, this)

        mPager!!.adapter = mAdapter

        mPager!!.addOnPageChangeListener(mOnPageChangeListener)

        // Creating indicators
        val inflater = this.layoutInflater
        for (i in 0 until INDICATOR_COUNTER) {
            // Passing the container with attachToRoot false lets the dot take its layout params
            // from the container, and addView then attaches it.
            val indicator = inflater.inflate(R.layout.page_indicator2, mPageIndicatorContainer, false) as ImageView
            mIndicatorList.add(indicator)
            mPageIndicatorContainer!!.addView(indicator)
        }

        //apply the info from the intent data if there is any
        val intent = intent
        // Only the intent's data URI is checked, with a plain substring match against the
        // last-page marker.
        if (intent != null && intent.data != null) {
            val data = intent.data!!.toString()
            if (data.contains(PAGE_ONBOARDING_LAST)) {
                mPager!!.currentItem = REGISTER
                // Set the dot and trial state explicitly, so the first page shown has the right
                // state whether or not the listener fires.
                updateIndicators(REGISTER)
            } else {
                updateIndicators(0)
            }
        } else {
            updateIndicators(0)
        }

        //log the user entered to the first launch flow
        EventTracker.log("Ftu Started")
        StartupTasks.onFtuStarted()

        findViewById<TextView>(R.id.textViewButtonFtuTrialGlobal).setOnClickListener { trialOnClick() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Registration happens only in onResume, so this guard covers the case where the activity
        // never reached the resumed state.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        purchaseTrialUtil.regularChecksEnabled = false
    }

    /**
     * EventBus calls handlers named onEventMainThread on the main thread. This one only logs the
     * trial duration.
     */
    fun onEventMainThread(event: TrialDataEvent) {
        Timber.d("onEventMainThread TrialDataEvent trial duration = ${event.duration}")
    }

    override fun onPause() {
        super.onPause()

        // Integer division truncates each foreground span to whole seconds. For example, a span of
        // 2500 ms adds 2.
        mTimeSpentInFtu += (SystemClock.elapsedRealtime() - mTimeStampForeground) / ONE_SECOND_IN_MS
    }

    override fun onResume() {
        super.onResume()

        mTimeStampForeground = SystemClock.elapsedRealtime()

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun onFtuCompleted() {
        // Adds the span since the last onResume, so it reflects real foreground time only when
        // called while the activity is resumed.
        mTimeSpentInFtu += (SystemClock.elapsedRealtime() - mTimeStampForeground) / ONE_SECOND_IN_MS
        EventTracker.updateFtuTime(mTimeSpentInFtu)
        AppPreferences.setFtuCompleted(this@FTUActivity)
    }

    fun trialOnClick() {
        //start the trial purchase if purchasing is supported, otherwise show the upgrade dialog
        if (PurchaseSupport.isAvailable(activity)) {
            EventTracker.log("Ftu Trial Sticky Clicked")
            // The purchase is tagged with selectedPage as its source.
            purchaseTrialUtil.purchaseTrial(source = selectedPage)
        } else {
            UpgradeDialog().show(activity)
        }
    }

    private fun initTrialButton(trialPeriod: String) {
        Timber.d("initTrialButton trialPeriod = $trialPeriod")

        // Both the trial button and its bottom container are hidden whatever trialPeriod holds.
        // The argument is used only for logging.
        val trialButton: TextView = findViewById(R.id.textViewButtonFtuTrialGlobal)
        trialButton.visibility = View.GONE
        val trialContainer: LinearLayout = findViewById(R.id.ftu_bottom_container)
        trialContainer.visibility = View.GONE
    }

    override fun purchase(sku: String, upsellType: Int, source: String) {
        // Satisfies IPurchase by handing the SKU, upsell type and source to the trial helper.
        purchaseTrialUtil.purchaseTrial(sku, upsellType, source)
    }
}
