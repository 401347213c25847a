package shared.core.vpn.data.tracking

import com.brarilia.oauth2.model.listener.OAuthDataHolder

/**
 * Names the analytics user after the session: the account's user id, else the device's hardware id.
 */
class SessionAdapter {

    fun getDistinctId(session: OAuthDataHolder): String? =
        session.getOEuserId()?.takeIf { it.isNotEmpty() } ?: session.getHardwareId()?.takeIf { it.isNotEmpty() }
}
