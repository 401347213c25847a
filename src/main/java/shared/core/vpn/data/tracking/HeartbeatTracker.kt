package shared.core.vpn.data.tracking

import com.brarilia.vpn.BrariliaVPNApplication
import com.brarilia.vpn.R
import com.mixpanel.android.mpmetrics.MixpanelAPI

/**
 * The analytics project (Mixpanel) that the daily heartbeat goes to.
 */
object HeartbeatTracker {

    /** Where events are sent; null keeps the library's own server. */
    @JvmStatic
    var serverUrl: String? = null

    @Volatile
    private var mixpanel: MixpanelAPI? = null

    /** Opens the analytics project once; later calls only apply [serverUrl]. */
    @Synchronized
    fun init(): MixpanelAPI {
        val context = BrariliaVPNApplication.getAppContext()
        val api = mixpanel ?: MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token), false)
        serverUrl?.let { api.setServerURL(it) }
        mixpanel = api
        return api
    }

    fun getMixpanel(): MixpanelAPI = mixpanel ?: init()
}
