package com.brarilia.common.sso.nativeauth

import com.android.volley.VolleyError

/** A native log in or registration ended: successfully, or with the backend's error. */
class OAuthResult(val success: Boolean, val error: VolleyError? = null)

/** Told to the app once a native sign-in attempt is over, with the error shown for a failed one. */
class OAuthCompleted @JvmOverloads constructor(
    val authType: String?,
    val isLogin: Boolean,
    val statusCode: Int = 0,
    val errorTitle: String? = null,
    val errorMessage: String? = null
)

/** Creating the account failed; 45 = the e-mail is taken, 47 = the password is too weak. */
class OAuthCreateUserError(val errorCode: Int)

/** The captcha could not be solved; the reCAPTCHA status code. */
class OAuthCaptchaError(val errorCode: Int)

/** The anonymous session needed before signing in is ready (or not). */
class OAuthFlowInitialized(val initialized: Boolean)
