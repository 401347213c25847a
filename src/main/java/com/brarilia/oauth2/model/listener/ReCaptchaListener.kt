package com.brarilia.oauth2.model.listener

/**
 * Result of a reCAPTCHA check: the token, or the status code of the failure.
 */
interface ReCaptchaListener {
    fun onCaptchaSuccess(token: String)
    fun onCaptchaError(errorCode: Int)
}
