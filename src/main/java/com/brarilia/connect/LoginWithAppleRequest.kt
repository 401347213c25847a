/*
 * Signs a user in with an Apple login token while holding ConnectClient's oauthMutex, so token
 * requests and saves from this flow do not interleave with others that take the same lock. It
 * first gets a bearer header, either from the stored token or, when none is stored, by registering
 * a new user and device with a temporary token. With that header it exchanges the Apple grant for
 * a permanent token, saves it, then loads the user, device and app instance. Success goes to
 * onResult, and guardExceptions is given onResult as its error handler.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

internal class LoginWithAppleRequest(
    private val onResult: (ConnectResponse<AuthResources>) -> Unit,
    private val loginToken: String,
    private val captcha: String,
    private val redirectUri: String,
    private val otpHeaders: Map<String, String>
) {
    /**
     * ConnectClient is the receiver here, so names such as oauthMutex, tokenPersist, userId, hwId
     * and appService refer to its members.
     */
    internal suspend operator fun invoke(scope: CoroutineScope) = with(ConnectClient) {
        oauthMutex.withLock {
            guardExceptions(
                operation = "loginWithApple",
                onError = onResult,
                responseClass = AuthResources::class
            ) {

                // Without a stored token, register user and device with a temporary token first
                val authHeader = tokenPersist.load()?.let {
                    "Bearer ${it.accessToken}"
                } ?: basicToken
                    .let {
                        // The client_credentials token obtained with basicToken is used only to
                        // register the user and device and to get the next token.
                        val grant = AuthorizationGrant(grantType = "client_credentials")
                        getTemporaryToken(it, grant)
                    }.let {
                        "Bearer ${it.accessToken}".run {
                            // Inside run, this is the temporary "Bearer …" string, which
                            // createUser, createDevice and getPermanentToken all receive.
                            buildUserResource()
                                .also { userResource ->
                                    createUser(this, userResource)
                                }

                            buildDeviceResource(hwId)
                                .also { deviceResource ->
                                    createDevice(this, deviceResource)
                                }

                            AuthorizationGrant(
                                grantType = "authorization_code", clientId = clientId
                            )
                                .let {
                                    getPermanentToken(this, it)
                                }
                                .also {
                                    // Saving this authorization_code token means a later login
                                    // takes the stored-token branch and skips registration.
                                    tokenPersist.save(it)
                                }
                        }
                    }.let {
                        "Bearer ${it.accessToken}"
                    }

                authHeader.let { bearerToken ->
                    val grant = AuthorizationGrant(
                        grantType = "apl_auth",
                        token = loginToken,
                        captcha = captcha,
                        redirectUri = redirectUri
                    )

                    // This call returns a pair: first is the new token, and second is passed
                    // through unchanged into AuthResources.
                    getPermanentToken(bearerToken, grant, otpHeaders)
                }.let {
                    // The token is persisted before getMe and getMyDevice, which are called
                    // without an explicit header.
                    tokenPersist.save(it.first)
                    val userResponse = getMe()
                    val deviceResponse = getMyDevice()

                    // A missing id becomes an empty string, and deviceId is then used as the
                    // device filter in getAppInstances.
                    userId = userResponse.data?.id ?: ""
                    deviceId = deviceResponse.data?.id ?: ""
                    val appInstanceResponse =
                        getAppInstances(
                            "app.service" to appService,
                            "device" to deviceId
                        )
                        .data
                        .let { list ->
                            if (list.isNotEmpty()) {
                                // If any instance matches both service and device, the first one
                                // is reused, so repeat logins do not create another.
                                AppInstanceResource(list.first())
                            } else {
                                buildAppInstanceResource(
                                    user = userResponse,
                                    device = deviceResponse
                                ).let { createAppInstance(it) }
                            }
                        }
                    val authResources = AuthResources(
                        userResponse,
                        deviceResponse,
                        appInstanceResponse,
                        it.second
                    )
                    // The success callback runs while the mutex is still held.
                    onResult(ConnectResponse.Success(authResources))
                }

            }
        }
    }
}
