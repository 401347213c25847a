package com.brarilia.common.sso

import com.brarilia.common.sso.model.User
import com.brarilia.connect.model.ConnectResponse

/**
 * What an [Authenticator] sign-in gives: the user with the trusted token of a trusted-device
 * login, or the Connect error.
 */
sealed class AuthenticatorResult {
    class Success(val user: User, val trustedToken: String?) : AuthenticatorResult()
    class Error(val connectError: ConnectResponse.Error) : AuthenticatorResult()
}
