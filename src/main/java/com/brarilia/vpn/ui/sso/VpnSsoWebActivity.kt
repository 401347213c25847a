package com.brarilia.vpn.ui.sso

import android.app.Activity
import android.os.Bundle
import com.brarilia.common.sso.webview.SsoWebActivity
import com.brarilia.vpn.util.auth.OauthInit
import com.brarilia.vpn.util.auth.SessionStore

/**
 * This app's web sign-in screen: the account site's login page, opened with the anonymous session
 * of the session store; the signed-in session, user, device and app instance end up there.
 * Answers RESULT_OK when signed in, RESULT_CANCELED otherwise.
 */
class VpnSsoWebActivity : SsoWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val anonymousToken = SessionStore.getAnonymousAccessToken()
        if (anonymousToken.isEmpty()) {
            onSsoAuthError()
            return
        }
        startAuth(SessionStore, CLIENT_ID, anonymousToken, appAcronym = OauthInit.APP_ACRONYM, appService = OauthInit.APP_ACRONYM)
    }

    override fun onAuthPageLoadError(noConnection: Boolean) = onSsoAuthError()

    override fun onAuthPageLoaded() {
    }

    override fun onSsoAuthError() {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    override fun onSsoAuthSuccess() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        const val CLIENT_ID = "mobile"
    }
}
