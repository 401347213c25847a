package com.brarilia.vpn.ui.sso

import android.graphics.drawable.Drawable
import android.os.Bundle
import com.brarilia.common.GeneralPrefs
import com.brarilia.common.sso.nativeauth.SsoNativeActivity
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.vpn.util.auth.OauthInit
import com.brarilia.vpn.util.auth.SessionStore

/**
 * This app's native sign-in screen: the shared log in / register form with the VPN's client values
 * and its session store.
 */
class VpnSsoNativeActivity : SsoNativeActivity() {

    override val dataHolder: OAuthDataHolder
        get() = SessionStore
    override val googleClientId: String = "brarilia-vpn.apps.googleusercontent.com"
    override val clientId: String = "mobile"
    override val partner: String = OauthInit.PARTNER
    override val appAcronym: String = OauthInit.APP_ACRONYM
    override val clientCaptchaToken: String = "brarilia-vpn-captcha-site-key"
    override val appIcon: Drawable?
        get() = applicationInfo.loadIcon(packageManager)
    override val isUserAlreadyRegistered: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // The shared screen reads the client secret from the app's settings.
        if (GeneralPrefs.getOauthSecret(this).isNullOrEmpty()) {
            GeneralPrefs.setOauthSecret(this, OauthInit.CLIENT_SECRET)
        }
        super.onCreate(savedInstanceState)
    }
}
