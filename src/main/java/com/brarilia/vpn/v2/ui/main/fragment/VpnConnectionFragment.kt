/*
 * Runs the main VPN screen. It inflates the layout with data binding, observes the activity-scoped
 * VpnViewModel, and turns each connection-status change into the presenter the layout binds
 * against. VpnStatus byte-count and state callbacks, registered only between onResume and onPause,
 * feed traffic and status into the view model. Backend data is refreshed on onStart and on
 * EventBus FetchDataEvent, with EventBus registered only between onStart and onStop. Picking a
 * region while connected disconnects and sets isReconnect, so the next DISCONNECTED status
 * schedules a reconnect. vpnViewModel and purchaseTrialUtil are set in onViewCreated, so later
 * callbacks depend on that call coming first.
 */
package com.brarilia.vpn.v2.ui.main.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.R
import com.brarilia.vpn.core.connection.VpnInitializer
import com.brarilia.vpn.core.tracking.DeviceIdProvider
import com.brarilia.vpn.core.tracking.EventTracker
import com.brarilia.vpn.databinding.FragmentLauncherBinding
import com.brarilia.vpn.ui.iab.BillingVpnActivity
import com.brarilia.vpn.util.AccountUtils
import com.brarilia.vpn.util.AppPreferences
import com.brarilia.vpn.util.FeatureFlags
import com.brarilia.vpn.util.LicenseType
import com.brarilia.vpn.util.PurchaseSupport
import com.brarilia.vpn.util.UpgradeLauncher
import com.brarilia.vpn.util.VpnUtil
import com.brarilia.vpn.util.purchase.IPurchase
import com.brarilia.vpn.util.purchase.PurchaseTrialUtil
import com.brarilia.vpn.util.auth.SessionStore
import com.brarilia.vpn.util.tracking.ConnectedTracker
import com.brarilia.vpn.v2.di.Injectable
import com.brarilia.vpn.v2.repository.LicenseRequestFactory
import com.brarilia.vpn.v2.repository.remote.request.FetchHostsRequest
import com.brarilia.vpn.v2.repository.remote.request.FetchLicenseRequest
import com.brarilia.vpn.v2.repository.remote.request.FetchUserRequest
import com.brarilia.vpn.v2.repository.remote.retrofit.FetchLicenseBody
import com.brarilia.vpn.v2.repository.vo.Host
import com.brarilia.vpn.v2.repository.vo.License
import com.brarilia.vpn.v2.repository.vo.Traffic
import com.brarilia.vpn.v2.ui.main.PhantomVpnDrawer
import com.brarilia.vpn.v2.ui.main.fragment.VpnViewModel.SelectedHost
import com.brarilia.vpn.v2.ui.main.fragment.presenter.VpnConnectionPresenter
import com.brarilia.vpn.v2.ui.main.fragment.presenter.VpnConnectionPresenterConnected
import com.brarilia.vpn.v2.ui.main.fragment.presenter.VpnConnectionPresenterConnecting
import com.brarilia.vpn.v2.ui.main.fragment.presenter.VpnConnectionPresenterDisconnected
import com.brarilia.vpn.v2.ui.main.fragment.regions.RegionDialogFragment

import de.blinkt.openvpn.core.VpnStatus

import de.greenrobot.event.EventBus


import org.json.JSONObject

import timber.log.Timber

import java.util.Timer

import kotlin.concurrent.schedule

/**
 * Works as a VpnStatus listener for traffic and state, an EventBus subscriber, and an IPurchase
 * sink. Its three presenters are fixed instances, and getPresenter picks one of them for each
 * connection status.
 */
open class VpnConnectionFragment : Fragment(), Injectable, VpnStatus.ByteCountListener, VpnStatus.StateListener, IPurchase {

    private lateinit var binding: FragmentLauncherBinding

    /**
     * Each getter looks the view up again on every access through requireView, so it throws if
     * called before onCreateView or after the view is destroyed.
     */
    private val v2RoundConnectAnimation: View get() = requireView().findViewById(R.id.v2RoundConnectAnimation)
    private val v2EnableVPN: View get() = requireView().findViewById(R.id.v2EnableVPN)
    private val v2ImageDrawer: View get() = requireView().findViewById(R.id.v2ImageDrawer)
    private val v2ChangeLocation: TextView get() = requireView().findViewById(R.id.v2ChangeLocation)
    private val v2TrialLayoutTop: View get() = requireView().findViewById(R.id.v2TrialLayoutTop)
    private val v2TrialBannerTop: TextView get() = requireView().findViewById(R.id.v2TrialBannerTop)
    private val topTrialDescription: TextView get() = requireView().findViewById(R.id.topTrialDescription)
    private val topTrialSubDescription: TextView get() = requireView().findViewById(R.id.topTrialSubDescription)

    /**
     * Receives this fragment on region changes, connect taps and connects triggered by a region
     * choice. It reads state back through the public accessors below.
     */
    val controller = VpnConnectionController()

    /** Implementations of states of this fragment */

    val presenterDisconnected = VpnConnectionPresenterDisconnected()

    val presenterConnecting = VpnConnectionPresenterConnecting()

    val presenterConnected = VpnConnectionPresenterConnected()

    /**
     * The last status mapped in updateState. It starts at DISCONNECTED, so a first DISCONNECTED
     * report from VpnStatus does not trigger a refresh.
     */
    private var prevConnectionStatus = ConnectionStatus.DISCONNECTED


    /* **************************************************************************** */
    /* Lifecycle methods */
    /* **************************************************************************** */

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_launcher, container, false)
        // Without a lifecycle owner, LiveData expressions in the layout would not update the bound
        // views.
        binding.lifecycleOwner = this
        // Hands the layout a LicenseRequestFactory instance for use in its binding expressions.
        binding.licenseRequestFactory = LicenseRequestFactory.get()
        return binding.root
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.d("onViewCreated")
        // The view model is scoped to the activity, so other fragments and dialogs of the same
        // activity share this instance and its LiveData. It must exist before bindLiveData,
        // onStart's syncWithBackend and the VpnStatus callbacks use it.
        vpnViewModel = ViewModelProviders.of(activity!!).get(VpnViewModel::class.java)
        bindLiveData(vpnViewModel)
        assignListeners()
        // onStart and onStop toggle isActive on this instance, so it must be created here, before
        // onStart runs.
        purchaseTrialUtil = PurchaseTrialUtil(this.activity!!)
    }

    private fun bindLiveData(vpnViewModel: VpnViewModel) {
        vpnViewModel.license.observe(this, Observer {
            initBanners(it)
        })

        vpnViewModel.connectionStatus.observe(this, Observer {
            // The presenter is chosen from the view model's current value rather than from the
            // emitted one. After that, doReconnect may schedule a reconnect or record the last
            // connected host.
            binding.presenter = getPresenter(this.vpnViewModel)
            doReconnect(it)
        })

        vpnViewModel.traffic.observe(this, Observer {
            binding.traffic = it
        })

        vpnViewModel.drawerLicense.observe(this, Observer {
            initDrawer(it)
        })

        vpnViewModel.selectedHost.observe(this, Observer {
            initSelectedHost(it)
        })
    }

    private fun assignListeners() {
        v2RoundConnectAnimation.setOnClickListener {
            enableVpnOnClick()
        }
        v2EnableVPN.setOnClickListener {
            enableVpnOnClick()
        }
        v2ImageDrawer.setOnClickListener {
            val drawer = activity as PhantomVpnDrawer
            drawer.onDrawerIconClick()
        }
        v2ChangeLocation.setOnClickListener {
            changeLocation()
        }
    }

    // Invoked by EventBus, which finds subscribers by the method name "onEvent"
    fun onEvent(event: VpnViewModel.FetchDataEvent) {
        Timber.d("FetchDataEvent")
        syncWithBackend()
    }

    /**
     * Releases the VPN initializer, counts the change, stores the new host address and posts a
     * SelectedHost with connect set to true. postValue delivers it later on the main thread to
     * initSelectedHost, which then connects or disconnects first.
     */
    fun onEvent(event: RegionDialogFragment.RegionChangedEvent) {
        val context = BrariliaVPNApplication.instance()
        VpnInitializer.release(context)
        AppPreferences.setRegionChangeCount(context, AppPreferences.getRegionChangeCount(context) + 1)
        Timber.d("RegionChangedEvent selected " + event.host.name)
        AppPreferences.setSelectedHostAddress(context, event.host.host)
        vpnViewModel.selectedHost.postValue(SelectedHost(event.host, true))
    }

    override fun onStart() {
        super.onStart()
        Timber.i("onStart")
        // Runs on every start, so data is refreshed each time the screen becomes visible again,
        // not only on first creation.
        syncWithBackend()

        // The isRegistered check keeps a second registration from happening if onStart runs again
        // without a matching unregister.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        purchaseTrialUtil.isActive = true
    }

    override fun onStop() {
        super.onStop()
        Timber.i("onStop")
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        purchaseTrialUtil.isActive = false
    }

    override fun onResume() {
        super.onResume()
        Timber.i("onResume")
        // Listeners are added on every resume and removed on pause, so traffic and state updates
        // reach this fragment only while it is resumed.
        VpnStatus.addByteCountListener(this)
        VpnStatus.addStateListener(this)
        VpnInitializer.initialize(BrariliaVPNApplication.instance())
    }

    override fun onPause() {
        super.onPause()
        Timber.i("onPause")
        VpnStatus.removeByteCountListener(this)
        VpnStatus.removeStateListener(this)
    }

    /* **************************************************************************** */
    /* Implementation of the VpnStatus listeners */
    /* **************************************************************************** */

    override fun updateByteCount(inTraffic: Long, outTraffic: Long, diffIn: Long, diffOut: Long) {
        Timber.i("updateByteCount")
        // Only update bytes while the fragment is attached.
        if (!isAdded) {
            return
        }

        /* calling [runOnUiThread] because this method is called from a background thread */
        if (vpnViewModel.traffic.value != null) {
            activity?.runOnUiThread {
                vpnViewModel.updateTraffic(inTraffic, outTraffic)
            }
        }
    }

    override fun updateState(state: String?, logmessage: String?, localizedResId: Int, level: VpnStatus.ConnectionStatus?) {
        if (state != null) {
            // A null state is ignored. Repeated reports that map to the same status, for example
            // two raw states both mapping to CONNECTING, cause a single refresh.
            val status = VpnUtil.toConnectionStatus(state)

            if (status != prevConnectionStatus) { // Only react to actual status changes
                prevConnectionStatus = status

                // Refreshing the view model's status fires the connectionStatus observer, which
                // swaps the presenter and runs doReconnect.
                vpnViewModel.refreshConnectionStatus()
            }
        }
    }

    private fun syncWithBackend() {
        Timber.i("syncWithBackend")
        val lang = BrariliaVPNApplication.instance().getString(R.string.region_vpn_code)
        val email = AccountUtils.getEmail(BrariliaVPNApplication.instance())
        val guid = SessionStore.getGuid()
        val featureEnabled = FeatureFlags.isEnabled()
        val deviceId = DeviceIdProvider.getDeviceId(BrariliaVPNApplication.instance())
        // The stored purchase JSON is read with optString, so any missing product, token or order
        // key becomes an empty string in the license body.
        val purchaseData = JSONObject(AppPreferences.getPurchaseData(BrariliaVPNApplication.instance()))
        val productId = purchaseData.optString("product_id", "")
        val purchaseToken = purchaseData.optString("purchase_token", "")
        val orderId = purchaseData.optString("order_id", "")
        val body = FetchLicenseBody("2.0.25", deviceId, productId, purchaseToken, orderId)
        // All three requests share the same guid and email, so hosts, license and user are fetched
        // for the same account in a single call.
        vpnViewModel.fetchData(
                FetchHostsRequest(guid, lang, email),
                FetchLicenseRequest(email, guid, featureEnabled, body),
                FetchUserRequest(guid, email))
    }


    /* **************************************************************************** */
    /* Internal logic - event handling */
    /* **************************************************************************** */
    private fun doReconnect(connectionStatus: ConnectionStatus) {
        // Reconnect
        if (isReconnect && vpnViewModel.connectionStatus.value == ConnectionStatus.DISCONNECTED) {
            // Reached only when initSelectedHost set isReconnect while connected and the status
            // has since dropped to DISCONNECTED. The flag is cleared first so later DISCONNECTED
            // updates do not schedule another connect.
            Timber.i("Reconnect - connectionStatus " + connectionStatus)
            isReconnect = false
            // The task runs on the UI thread after 800 ms. enableVpnOnClick checks isAdded because
            // the fragment may be gone by then.
            Timer().schedule(800) {
                activity?.runOnUiThread { enableVpnOnClick() }
            }
            return
        }

        // Save the latest server after every connect
        if (vpnViewModel.connectionStatus.value == ConnectionStatus.CONNECTED) {
            // Runs on every CONNECTED notification, not just the first one, overwriting the stored
            // id with the currently selected host.
            if (vpnViewModel.selectedHost.value != null) {
                AppPreferences.setLastConnectedHostId(context!!, vpnViewModel.selectedHost.value!!.host.id)
            }
        }
    }

    /**
     * The hosting activity must implement PhantomVpnDrawer; the cast is unchecked.
     */
    private fun initDrawer(license: License) {
        (activity as PhantomVpnDrawer).updateLicense(license)
    }

    private fun initBanners(license: License) {
        Timber.i("initBanners status " + getBannerStatus(license))
        // Example: a PRO license gives 1 and hides the banner, even if a trial duration is stored.
        // A free license with an empty TRIAL_DURATION_KEY gives 2 (upgrade banner), and a
        // non-empty one gives 3 (trial banner).
        when (getBannerStatus(license)) {
            1 -> {
                Timber.i("initBanners: User is PRO")
                hideBanner()
            }
            2 -> {
                Timber.i("initBanners: User is FREE, No Trial Info")
                initPurchaseBannerTop(v2TrialBannerTop, topTrialDescription, topTrialSubDescription)
            }
            3 -> {
                Timber.i("initBanners: User is FREE, Show Trial")
                initTrialBannerTop(v2TrialBannerTop, topTrialDescription, topTrialSubDescription)
            }
            else -> {
                Timber.i("initBanners: Unknown banner status, hide banner")
                hideBanner()
            }
        }
    }

    /**
     * The three views are passed in but are always the top banner's. The click replaces any trial
     * listener set by initTrialBannerTop.
     */
    private fun initPurchaseBannerTop(button: TextView, title: TextView, subtitle: TextView) {
        //show banner
        v2TrialLayoutTop.visibility = View.VISIBLE

        EventTracker.trackEvent("Upgrade Banner Shown")
        title.setText(R.string.banner_purchase_title)
        subtitle.setText(R.string.banner_purchase_subtitle)

        button.setText(R.string.iab_upgrade)
        button.setOnClickListener {
            doUpgrade()
        }
    }

    /**
     * Re-reads the trial duration rather than trusting the status computed earlier, hiding the
     * banner if it is now empty.
     */
    private fun initTrialBannerTop(button: TextView, title: TextView, subtitle: TextView) {
        Timber.i("initTrialBannerTop")
        val trialPeriod = SharedPreferencesUtilities.getString(BrariliaVPNApplication.instance(), "TRIAL_DURATION_KEY")
        if (trialPeriod.isEmpty()) {
            Timber.i("period is empty, hide banner")
            hideBanner()
        } else {
            //show banner
            v2TrialLayoutTop.visibility = View.VISIBLE

            EventTracker.trackEvent("Trial Banner Shown")
            title.setText(R.string.banner_trial_title)
            subtitle.setText(R.string.banner_trial_subtitle)

            button.setText(R.string.txt_get_trial_closed)
            button.setOnClickListener {
                purchaseTrialUtil.startTrial()
            }
        }
    }

    private fun hideBanner() {
        v2TrialLayoutTop.visibility = View.GONE
    }

    /** Returns 1 for a PRO user, 2 for a free user without trial info, 3 for a free user with a trial. */
    private fun getBannerStatus(license: License): Int {
        val context = BrariliaVPNApplication.instance()
        val trialReachedKey = "TRIAL_DURATION_KEY"
        val trialPeriod = SharedPreferencesUtilities.getString(context, trialReachedKey)

        return when {
            // The license type is checked before the stored trial duration, so a PRO license
            // overrides it.
            LicenseType.proType() == license.type -> 1
            trialPeriod.isEmpty() -> 2
            else -> 3
        }
    }


    /* **************************************************************************** */
    /* Internal presenter-related logic */
    /* **************************************************************************** */

    private fun getPresenter(viewModel: VpnViewModel): VpnConnectionPresenter {
        // The when covers every enum value, so no else branch is needed. ConnectedTracker.track
        // runs each time the observer receives CONNECTED, which includes the latest value LiveData
        // redelivers when a new observer subscribes.
        return when (viewModel.connectionStatus.value!!) {
            ConnectionStatus.CONNECTED -> {
                ConnectedTracker.track()
                presenterConnected
            }
            ConnectionStatus.CONNECTING -> presenterConnecting
            ConnectionStatus.DISCONNECTED -> presenterDisconnected
        }
    }

    /* **************************************************************************** */
    /* Listeners and event consumers */
    /* **************************************************************************** */

    private fun doUpgrade() {
        // With in-app billing, BillingVpnActivity opens with a source label naming this banner;
        // otherwise UpgradeLauncher handles the upgrade.
        if (PurchaseSupport.isBillingSupported(context!!)) {
            /* In-app billing is available: start the upgrade flow */
            BillingVpnActivity.start(context!!, "Main Page Upgrade Banner")
        } else {
            UpgradeLauncher().launch(context!!)
        }
    }

    /* **************************************************************************** */
    /* Controller hooks */
    /* **************************************************************************** */

    fun changeLocation() {
        // Public so that code outside this fragment can trigger the same flow as tapping the
        // location label.
        controller.changeLocation(this)
    }

    private fun enableVpnOnClick() {
        // Also reached from the reconnect Timer, after the fragment may have been detached.
        if (isAdded) {
            // After the controller handles the tap, the user record is refetched with the current
            // guid and email.
            controller.onConnectClicked(this)
            val email = AccountUtils.getEmail(BrariliaVPNApplication.instance())
            val guid = SessionStore.getGuid()

            vpnViewModel.fetchUser(FetchUserRequest(guid, email))
        }
    }

    private fun initSelectedHost(selectedHost: SelectedHost) {
        Timber.d("initSelectedHost " + selectedHost.host)

        // The label always shows the new host, whether or not a connect is requested.
        v2ChangeLocation.text = selectedHost.host.name

        // Example: connected, then a new region is picked. disconnectVpn runs and isReconnect
        // becomes true; once status turns DISCONNECTED, doReconnect calls enableVpnOnClick about
        // 800 ms later.
        if (selectedHost.connect) {
            if (vpnViewModel.connectionStatus.value == ConnectionStatus.DISCONNECTED) {
                controller.connect(this)
            } else {
                val application = BrariliaVPNApplication.instance()
                application.disconnectVpn(context!!)
                isReconnect = true
            }
        }
    }

    /* **************************************************************************** */
    /* Implementation details and utility methods */
    /* **************************************************************************** */

    override fun purchase(sku: String, upsellType: Int, source: String) {
        // Each purchase replaces purchaseTrialUtil with a new instance bound to the current
        // activity before starting the purchase.
        purchaseTrialUtil = PurchaseTrialUtil(activity!!)
        purchaseTrialUtil.purchase(sku, upsellType, source)
    }

    /**
     * Set only by initSelectedHost and cleared only by doReconnect; it links a region change made
     * while connected to the reconnect that follows.
     */
    private var isReconnect = false
    /**
     * Public lateinit; any access before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var vpnViewModel: VpnViewModel
    private lateinit var purchaseTrialUtil: PurchaseTrialUtil

    /**
     * These accessors return the current LiveData values without observing them, so each one is
     * null until the matching data has been loaded or posted.
     */
    fun host(): List<Host>? {
        return vpnViewModel.hosts.value
    }

    fun selectedHost(): SelectedHost? {
        return vpnViewModel.selectedHost.value
    }

    fun traffic(): Traffic? {
        return vpnViewModel.traffic.value
    }

    fun connectionStatus(): ConnectionStatus? {
        return vpnViewModel.connectionStatus.value
    }

    fun updateSelectedHostUuid(host: Host) {
        vpnViewModel.updateSelectedHost(host)
    }

    /**
     * Builds the same hosts request as syncWithBackend, but refreshes only the host list.
     */
    fun fetchHosts() {
        val lang = BrariliaVPNApplication.instance().getString(R.string.region_vpn_code)
        val email = AccountUtils.getEmail(BrariliaVPNApplication.instance())
        val guid = SessionStore.getGuid()

        vpnViewModel.fetchHosts(FetchHostsRequest(guid, lang, email))
    }
}
