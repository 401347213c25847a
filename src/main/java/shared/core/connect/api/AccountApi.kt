package shared.core.connect.api

import com.brarilia.oauth2.model.listener.OAuthDataHolder
import org.json.JSONObject
import shared.core.vpn.data.tracking.HeartbeatCallback
import shared.core.vpn.data.tracking.HeartbeatTracker
import shared.core.vpn.data.tracking.SessionAdapter

/**
 * The account's analytics events: each goes to the analytics project under the session's user.
 */
class AccountApi(private val session: OAuthDataHolder, private val sessionAdapter: SessionAdapter) {

    /**
     * Tracks [event] in [category] with [properties] (plus [label] and [value] when given) and sends the
     * queue at once.
     */
    fun sendEvent(event: String, category: String, label: String?, properties: JSONObject,
                  value: Long?, callback: HeartbeatCallback?) {
        try {
            val mixpanel = HeartbeatTracker.getMixpanel()
            sessionAdapter.getDistinctId(session)?.let { mixpanel.identify(it) }
            val props = JSONObject(properties.toString()).put("category", category)
            label?.let { props.put("label", it) }
            value?.let { props.put("value", it) }
            mixpanel.track(event, props)
            mixpanel.flush()
            callback?.onSent(event)
        } catch (e: Exception) {
            callback?.onError(event, e)
            throw e
        }
    }
}
