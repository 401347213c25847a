/*
 * Signs a user in with a Facebook login token and reports the outcome only through onResult, never
 * by returning or throwing. All work runs inside oauthMutex, so concurrent calls take turns
 * reading and writing the persisted token. With no stored token, a client-credentials token first
 * creates a user and a device, and an authorization-code grant then yields a token that is saved.
 * That token authorizes the fb_auth exchange, after which the user, device and app instance are
 * fetched or created and bundled into AuthResources.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

internal suspend fun loginWithFacebook(
    onResult: (ConnectResponse<AuthResources>) -> Unit,
    loginToken: String,
    captcha: String?,
    otpHeaders: Map<String, String>
) {
    with(ConnectClient) {
        oauthMutex.withLock {
            try {
                // The fb_auth exchange below needs a bearer token, so one is either loaded from
                // storage or built from scratch here.
                val accessToken: String = when (val persistedToken = tokenPersist.load()) {
                    null -> {
                        val temporaryToken = getTemporaryToken(
                            basicToken,
                            AuthorizationGrant(grantType = "client_credentials")
                        )
                        val temporaryTokenString = "Bearer ${temporaryToken.accessToken}"
                        // The user and the device are both created under the temporary token,
                        // which is then traded for a permanent one.
                        createUser(temporaryTokenString, buildUserResource())
                        createDevice(temporaryTokenString, buildDeviceResource(hwId))
                        val permanentToken = getPermanentToken(
                            temporaryTokenString,
                            AuthorizationGrant(grantType = "authorization_code", clientId = clientId)
                        )
                        tokenPersist.save(permanentToken)
                        "Bearer ${permanentToken.accessToken}"
                    }
                    else -> {
                        "Bearer ${persistedToken.accessToken}"
                    }
                }

                // The grant carries the caller's loginToken and the captcha, which may be null,
                // with otpHeaders sent alongside.
                val (permanentToken, trustedToken) = getPermanentToken(
                    accessToken,
                    AuthorizationGrant(
                        grantType = "fb_auth",
                        captcha = captcha,
                        token = loginToken
                    ),
                    otpHeaders
                )

                // The fb_auth token replaces the stored one; the trusted token only goes back
                // through onResult.
                tokenPersist.save(permanentToken)
                val user = getMe()
                val device = getMyDevice()
                // A missing id falls back to an empty string, and that deviceId then becomes the
                // filter for the app-instance lookup.
                userId = user.data?.id ?: ""
                deviceId = device.data?.id ?: ""

                // When several instances match, only the first is used.
                val appInstance = getAppInstances("app.service" to appService, "device" to deviceId)
                    .let { appInstanceList ->
                        when (appInstanceList.data.isEmpty()) {
                            true -> createAppInstance(buildAppInstanceResource(user, device))
                            // an existing instance is handed back
                            false -> AppInstanceResource(appInstanceList.data.first())
                        }
                    }
                onResult(ConnectResponse.Success(AuthResources(user, device, appInstance, trustedToken)))
            } catch (e: HttpException) {
                // HTTP failures become whatever parseError builds, while any other exception is
                // logged and reported with code "-1".
                onResult(parseError(e))
            } catch (e: Exception) {
                val wrapped = wrapException(e, AuthResources::class)
                logger.error("guardExceptions", "fatal exception executing 'loginWithFacebook'", wrapped)
                onResult(
                    ConnectResponse.Error(
                        "-1",
                        message = "fatal exception executing 'loginWithFacebook' $wrapped"
                    )
                )
            }
        }
    }
}
