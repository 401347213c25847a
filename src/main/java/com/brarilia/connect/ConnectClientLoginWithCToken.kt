/*
 * Logs a client in with a login token while holding oauthMutex, so only one login runs at a time.
 * With no stored token, it first registers the user and device and gets a permanent token, which
 * it saves. It then trades that token and the login token for a new permanent token and saves it.
 * Finally it loads the user and device, reuses or creates an app instance, and returns all three
 * as AuthResources.
 */
package com.brarilia.connect

import android.content.Context
import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.sync.withLock

internal suspend fun ConnectClient.loginWithCToken(
    @Suppress("unused") context: Context,
    onResult: (ConnectResponse<AuthResources?>) -> Unit,
    loginToken: String
) = oauthMutex.withLock {
    guardExceptions("loginWithCToken", AuthResources::class, onResult) {
        val token = tokenPersist.load()
        val authHeader =
            if (token == null) {
                // The client-credentials token serves only to register the user and device and to
                // get the first permanent token.
                val temporaryToken = getTemporaryToken(basicToken, AuthorizationGrant("client_credentials"))
                val auth = "Bearer ${temporaryToken.accessToken}"
                createUser(auth, buildUserResource())
                createDevice(auth, buildDeviceResource(hwId))
                val permToken =
                    getPermanentToken(auth, AuthorizationGrant("authorization_code", clientId = clientId))
                tokenPersist.save(permToken)
                "Bearer ${permToken.accessToken}"
            } else
                "Bearer ${token.accessToken}"

        // we have a permanent token
        val permToken = getPermanentToken(authHeader,
            AuthorizationGrant("cktok_login", token = loginToken, clientId = clientId))
        tokenPersist.save(permToken)

        // grab user and device
        val userRes = getMe()
        val deviceResource = getMyDevice()
        // orEmpty turns a missing id into an empty string, and deviceId is then used to filter the
        // app-instance query.
        userId = userRes.data?.id.orEmpty()
        deviceId  = deviceResource.data?.id.orEmpty()

        // create app instance, if not available
        val appInstances = getAppInstances("app.service" to appService, "device" to deviceId)
        val appInstanceRes =
            if (appInstances.data.count() != 0) {
                AppInstanceResource(appInstances.data.first())
            } else {
                val appInstance = buildAppInstanceResource(userRes, deviceResource)
                createAppInstance(appInstance)
            }
        AuthResources(userRes, deviceResource, appInstanceRes)
    }
}
