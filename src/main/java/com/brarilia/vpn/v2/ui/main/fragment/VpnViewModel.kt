/*
 * Holds the main screen's state as LiveData, filled from the launcher use cases in
 * ActionProcessorHolder. run() subscribes each use case's Single in the background and keeps the
 * subscription in one CompositeDisposable, which onCleared() clears. Callbacks post values from
 * that background thread. fetchData starts the hosts, licence and traffic syncs at once, with no
 * order between their results. The connection status is read at construction and on each
 * refreshConnectionStatus call; a change from CONNECTED to DISCONNECTED asks for a new sync
 * through a FetchDataEvent.
 */
package com.brarilia.vpn.v2.ui.main.fragment

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.receiver.WifiNotificationAlarmReceiver
import com.brarilia.vpn.util.AppPreferences
import com.brarilia.vpn.util.BrariliaVpnPrefs
import com.brarilia.vpn.v2.launcher.ActionProcessorHolder
import com.brarilia.vpn.v2.launcher.LauncherResult
import com.brarilia.vpn.v2.repository.remote.request.FetchHostsRequest
import com.brarilia.vpn.v2.repository.remote.request.FetchLicenseRequest
import com.brarilia.vpn.v2.repository.remote.request.FetchUserRequest
import com.brarilia.vpn.v2.repository.vo.Host
import com.brarilia.vpn.v2.repository.vo.License
import com.brarilia.vpn.v2.repository.vo.Traffic
import de.greenrobot.event.EventBus
import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * State of the main screen: hosts, selected host, licence, traffic and connection status, synced
 * with the VPN API through the launcher use cases.
 */
class VpnViewModel(application: Application) : AndroidViewModel(application) {

    /** A host chosen for the screen; [connect] asks for a connection to it. */
    data class SelectedHost(val host: Host, val connect: Boolean)

    /** Asks the screen to sync with the VPN API again. */
    class FetchDataEvent

    /**
     * license and drawerLicense always get the same value through postLicense, so the screen and
     * the drawer observe separately.
     */
    val license = MutableLiveData<License>()
    val drawerLicense = MutableLiveData<License>()
    val connectionStatus = MutableLiveData<ConnectionStatus>()
    val traffic = MutableLiveData<Traffic>()
    val selectedHost = MutableLiveData<SelectedHost>()
    val hosts = MutableLiveData<List<Host>>()

    /**
     * Building the holder runs its Dagger injection, once per view model.
     */
    private val holder = ActionProcessorHolder(application)
    private val disposables = CompositeDisposable()
    /**
     * Base for updateTraffic. The running session is added to this value, not to the one shown, so
     * repeated calls do not pile up.
     */
    private var syncedTraffic: Traffic? = null

    /**
     * The screen gets a status before any other sync has run.
     */
    init {
        refreshConnectionStatus()
    }

    /**
     * All three Singles are subscribed on the io scheduler, so their results may arrive in any
     * order.
     */
    fun fetchData(hostsRequest: FetchHostsRequest, licenseRequest: FetchLicenseRequest, userRequest: FetchUserRequest) {
        fetchHosts(hostsRequest)
        run(holder.syncLicense.execute(licenseRequest)) { result ->
            when (result) {
                is LauncherResult.SyncLicenseResult.Success -> postLicense(result.license)
                is LauncherResult.SyncLicenseResult.Failure -> {
                    // The fallback licence has id 0, no expiration date and type FREE_TYPE. It is
                    // posted only while no licence value is set yet.
                    Timber.w(result.error, "license sync failed")
                    // Without a licence from the API or the cache the user is on the free plan.
                    if (license.value == null) postLicense(License(0, null, "", 0, false, 0L, FREE_TYPE, null))
                }
            }
        }
        fetchUser(userRequest)
    }

    /**
     * A failure leaves both the shown traffic and syncedTraffic as they were.
     */
    fun fetchUser(request: FetchUserRequest) {
        run(holder.syncTraffic.execute(request)) { result ->
            when (result) {
                is LauncherResult.SyncTrafficResult.Success -> {
                    syncedTraffic = result.traffic
                    traffic.postValue(result.traffic)
                }
                is LauncherResult.SyncTrafficResult.Failure -> Timber.w(result.error, "traffic sync failed")
            }
        }
    }

    /**
     * The hosts list is replaced on each success, but an existing selection is kept.
     */
    fun fetchHosts(request: FetchHostsRequest) {
        run(holder.syncRegions.execute(request)) { result ->
            when (result) {
                is LauncherResult.SyncRegionsResult.Success -> {
                    hosts.postValue(result.hosts)
                    // A first selection is made only when there is none and the list is not empty.
                    if (selectedHost.value == null && result.hosts.isNotEmpty()) {
                        val address = AppPreferences.getSelectedHostAddress(getApplication())
                        // For hosts [a, b] with saved address b, b is chosen; with no match, a is.
                        // connect is false, so no connection starts.
                        val host = result.hosts.firstOrNull { it.host == address } ?: result.hosts.first()
                        selectedHost.postValue(SelectedHost(host, false))
                    }
                }
                is LauncherResult.SyncRegionsResult.Failure -> Timber.w(result.error, "hosts sync failed")
            }
        }
    }

    /**
     * Writes the host to the cache first, then changes the selection only when the ids match.
     */
    fun updateSelectedHost(host: Host) {
        run(holder.updateHost.execute(host)) { result ->
            when (result) {
                is LauncherResult.UpdateHostResult.Success -> {
                    val current = selectedHost.value
                    // connect is reset to false, so this refresh does not start a connection.
                    if (current != null && current.host.id == host.id) selectedHost.postValue(current.copy(host = host, connect = false))
                }
                is LauncherResult.UpdateHostResult.Failure -> Timber.w(result.error, "host update failed")
            }
        }
    }

    /** Adds the bytes of the running session to the traffic last synced. */
    fun updateTraffic(inTraffic: Long, outTraffic: Long) {
        // Before the first successful traffic sync there is no base, and the call does nothing.
        val base = syncedTraffic ?: return
        // Synced used 1000, in 200 and out 300 give 1500; a later call with 250 and 350 gives
        // 1600, not 2100. The direct value assignment means this must be called on the main
        // thread.
        traffic.value = base.copy(used = base.used + inTraffic + outTraffic)
    }

    fun refreshConnectionStatus() {
        // One thread in order, so the last refresh posts the engine's latest state.
        run(holder.syncConnectionStatus(), Schedulers.single()) { result ->
            when (result) {
                is LauncherResult.SyncConnectionStatusResult.Success -> {
                    // The value read here may still lag behind an earlier postValue that has not
                    // been delivered yet.
                    val previous = connectionStatus.value
                    connectionStatus.postValue(result.status)
                    // Every CONNECTED reading moves the last-usage time forward, not just the
                    // first one.
                    if (result.status == ConnectionStatus.CONNECTED) BrariliaVpnPrefs.setLastVpnUsage(BrariliaVPNApplication.instance(), System.currentTimeMillis())
                    // A finished session changed the traffic and maybe the licence; the VPN-not-used reminder counts from here.
                    if (previous == ConnectionStatus.CONNECTED && result.status == ConnectionStatus.DISCONNECTED) {
                        EventBus.getDefault().post(FetchDataEvent())
                        WifiNotificationAlarmReceiver.setAlarm(BrariliaVPNApplication.instance())
                    }
                }
                is LauncherResult.SyncConnectionStatusResult.Failure -> Timber.w(result.error, "status sync failed")
            }
        }
    }

    /**
     * Posts from the background thread; observers get the value on the main thread.
     */
    private fun postLicense(value: License) {
        license.postValue(value)
        drawerLicense.postValue(value)
    }

    /**
     * No observeOn is applied, so onResult runs on the subscribing scheduler; that is why the
     * callbacks use postValue. Single errors only reach Timber here, but the use cases already
     * turn them into Failure results.
     */
    private fun <T> run(single: Single<T>, scheduler: Scheduler = Schedulers.io(), onResult: (T) -> Unit) {
        disposables.add(single.subscribeOn(scheduler).subscribe({ onResult(it) }, { Timber.e(it) }))
    }

    override fun onCleared() {
        // clear() disposes all running syncs while the container stays usable.
        disposables.clear()
    }

    companion object {
        /**
         * Licence type given to the free fallback licence.
         */
        const val FREE_TYPE = "free"
    }
}
