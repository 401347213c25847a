/*
 * Registers an anonymous user through a fixed chain of calls, all made while holding the shared
 * OAuth mutex. It gets a client-credentials token, creates the user and the device with that
 * token, then gets a permanent token, saves it and creates the app instance. Each step uses
 * earlier results, and the outcome reaches the caller only through onResult. HTTP failures go
 * through parseError; any other exception is logged and reported with code "-1".
 */
package com.brarilia.connect

import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import kotlinx.coroutines.sync.withLock
import retrofit2.HttpException

internal class RegisterAnonymously(private val onResult: (ConnectResponse<AuthResources>) -> Unit) {
    suspend fun execute() {
        // Any other code that locks ConnectClient.oauthMutex waits until this whole chain,
        // including the token save, has finished.
        ConnectClient.oauthMutex.withLock {
            try {
                // 1. get temporary token
                // The client_credentials token is only temporary; it is the bearer for steps 2 to
                // 4.
                val accessToken = getTemporaryToken(ConnectClient.basicToken, AuthorizationGrant("client_credentials")).accessToken
                val bearerToken = "Bearer $accessToken"
                // 2. create new User
                val userResource = ConnectClient.buildUserResource()
                val user = createUser(bearerToken, userResource)
                // 3. create new Device
                val deviceResource = ConnectClient.buildDeviceResource(ConnectClient.hwId)
                val device = createDevice(bearerToken, deviceResource)
                // 4. get user's token
                val grantInfo = AuthorizationGrant("authorization_code", ConnectClient.clientId)
                val tokenResponse = getPermanentToken(bearerToken, grantInfo)
                // The token is saved before step 5, so a failure creating the app instance still
                // leaves it stored.
                ConnectClient.tokenPersist.save(tokenResponse)
                // 5. create the app instance
                val appInstance = ConnectClient.buildAppInstanceResource(user, device)
                // Unlike steps 2 to 4, this call is given no bearer token.
                val createdAppInstance = createAppInstance(appInstance)
                val authResources = AuthResources(user, device, createdAppInstance)
                onResult(ConnectResponse.Success(authResources))
            } catch (e: HttpException) {
                // An HTTP failure at any step skips the remaining steps.
                onResult(e.parseError())
            } catch (e: Exception) {
                // any other failure is wrapped, logged and reported as a generic error
                val wrapped = e.wrapException(AuthResources::class)
                ConnectClient.logger.error("guardExceptions", "fatal exception executing 'registerAnonymously'", wrapped)
                onResult(ConnectResponse.Error("-1", null, null, "fatal exception executing 'registerAnonymously' $wrapped"))
            }
        }
    }
}
