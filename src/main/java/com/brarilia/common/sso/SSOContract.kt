package com.brarilia.common.sso

import com.brarilia.common.sso.model.User

/**
 * What the screen hosting an [SSOFragment] gives it and is told by it.
 */
interface SSOContract {

    fun getConfig(): SSOFragment.Config

    fun afterAuthenticationSuccessful(user: User)

    fun afterAuthenticationFailed(error: AuthenticatorResult.Error)
}
