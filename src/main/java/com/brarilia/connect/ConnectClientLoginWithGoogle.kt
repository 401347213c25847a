package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

/**
 * Complete flow of OAuth: exchange tokens, create user and device if no token is stored yet,
 * log in with the Google login token, create the app instance if none exists and respond with the resources.
 * @param loginToken the Google login token
 * @param captcha optional captcha value
 * @param otpHeaders optional OTP headers sent along with the login request
 * @param onResult callback to deliver the result as a [ConnectResponse]
 */
internal suspend fun loginWithGoogle(
    onResult: (response: ConnectResponse<AuthResources>) -> Unit,
    loginToken: String,
    captcha: String? = null,
    otpHeaders: Map<String, String>? = null
) {
    // The mutex keeps this flow's token load and saves from interleaving with any other flow that
    // holds the same lock.
    ConnectClient.oauthMutex.withLock {
        try {
            // A stored token is reused as is. Only when none is stored is a user, device and
            // permanent token created first.
            val authHeader: String = ConnectClient.tokenPersist.load()
                ?.let { "Bearer ${it.accessToken}" }
                ?: run {
                    // This client-credentials token is used only to create the user and device and
                    // to obtain the permanent token.
                    val tempToken =
                        getTemporaryToken(ConnectClient.basicToken, AuthorizationGrant("client_credentials"))

                    val authTempToken = "Bearer ${tempToken.accessToken}"

                    createUser(authTempToken, ConnectClient.buildUserResource())
                    val deviceResource = ConnectClient.buildDeviceResource(ConnectClient.hwId)

                    createDevice(authTempToken, deviceResource)
                    val token = getPermanentToken(
                        authTempToken,
                        AuthorizationGrant(
                            grantType = "authorization_code",
                            clientId = ConnectClient.clientId
                        )
                    )

                    // The token is saved before the Google login, so if a later step fails, a
                    // retry finds it and skips this setup.
                    ConnectClient.tokenPersist.save(token)
                    "Bearer ${token.accessToken}"
                }

            // The first component replaces the stored token. The trusted token is passed on in the
            // result.
            val (permanentToken, trustedToken) = getPermanentToken(
                authHeader,
                AuthorizationGrant(
                    grantType = "gg_auth",
                    captcha = captcha,
                    token = loginToken
                ),
                otpHeaders.orEmpty()
            )
            ConnectClient.tokenPersist.save(permanentToken)

            val me = getMe()
            val device = getMyDevice()

            // An empty string is stored when the response carries no data.
            ConnectClient.userId = me.data?.id ?: ""
            ConnectClient.deviceId = device.data?.id ?: ""

            // This must run after deviceId is assigned, because the query filters by it.
            val appInstances = getAppInstances(
                "app.service" to ConnectClient.appService,
                "device" to ConnectClient.deviceId
            )

            val appInstance: AppInstanceResource = if (appInstances.data.isNotEmpty()) {
                // an app instance already exists for this device
                AppInstanceResource(appInstances.data.first())
            } else {
                createAppInstance(
                    ConnectClient.buildAppInstanceResource(me, device)
                )
            }

            onResult(
                ConnectResponse.Success(
                    AuthResources(
                        me,
                        device,
                        appInstance,
                        trustedToken
                    )
                )
            )
        } catch (e: HttpException) {
            onResult(parseError(e))
        } catch (e: Exception) {
            // Any non-HTTP failure is logged and reported with the code "-1" instead of being
            // parsed.
            val wrapped = wrapException(e, AuthResources::class)
            ConnectClient.logger.error(
                "guardExceptions",
                "fatal exception executing 'loginWithGoogle'",
                wrapped
            )
            onResult(
                ConnectResponse.Error(
                    "-1",
                    message = "fatal exception executing 'loginWithGoogle' $wrapped"
                )
            )
        }
    }
}
