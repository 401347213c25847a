package com.brarilia.vpn.common.account

import android.content.Context
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.vpn.util.auth.OauthInit

/**
 * Gets this device an anonymous session with the account backend.
 */
object AccountFetcher {

    fun fetchAnonymousToken(context: Context, callback: OauthInitListener) = OauthInit.init(context, callback)
}
