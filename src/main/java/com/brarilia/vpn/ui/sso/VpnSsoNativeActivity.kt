package com.brarilia.vpn.ui.sso

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.brarilia.common.GeneralPrefs
import com.brarilia.common.sso.nativeauth.OAuthCompleted
import com.brarilia.common.sso.nativeauth.SsoNativeActivity
import com.brarilia.common.sso.nativeauth.SsoOtpActivity
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.vpn.util.auth.OauthInit
import com.brarilia.vpn.util.auth.SessionStore

/**
 * This app's native sign-in screen: the shared log in / register form with the VPN's client values
 * and its session store. Answers RESULT_OK once signed in; a failed attempt stays with its error.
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

    /** The shared screen posts this when an attempt is over; one without a status code succeeded. */
    fun onEventMainThread(event: OAuthCompleted) {
        if (event.statusCode == 0) signedIn()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The code step's success comes back here, not as OAuthCompleted.
        if (requestCode == OTP_REQUEST_CODE && data?.getIntExtra(SsoOtpActivity.EXTRA_RETURNED_CODE, 0) == SsoOtpActivity.AUTH_OK) signedIn()
    }

    private fun signedIn() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
