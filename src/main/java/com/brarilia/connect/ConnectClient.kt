package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock

object ConnectClient {
    ///////////////////////////////////////
    // USERS
    ///////////////////////////////////////
    suspend fun registerWithEmail(emailAddress: String, pwd: String, name: String, onResult: (ConnectResponse<AuthResources>) -> Unit) = coroutineScope {
        // The whole registration runs under oauthMutex, so concurrent calls cannot interleave
        // token regeneration and the saving of the new token.
        oauthMutex.withLock {
            guardExceptions("registerWithEmail", onResult) {
                // get current/new token
                val token = getOrRegenerateToken()
                // One header, built from the current or regenerated token, authorizes both user
                // creation and the password grant.
                val authHeader = makeAuthHeader(token)
                // register user with given email address and password
                val user = createUser(authHeader, buildUserResource(emailAddress, pwd, name))
                // use email address as username and password to get an access token
                // users are going to log in using this token
                val oauthToken = getPermanentToken(authHeader, AuthorizationGrant(grantType = "password",
                    username = emailAddress, password = pwd))
                tokenPersist.save(oauthToken)
                // get a device instance for current device
                val device = getMyDevice()
                // Falls back to an empty string when the device response carries no data.
                deviceId = device.data?.id ?: ""
                // get an application instance for given app
                val filters = arrayOf(
                    "app.service" to appService,
                    "device" to deviceId
                )
                val appInstances = getAppInstances(*filters)
                // reuse the first existing app instance, otherwise create a new one
                val appInstance: AppInstanceResource? = if (appInstances.data.isNotEmpty()) {
                    // Only the first matching instance is kept; any others are ignored.
                    AppInstanceResource().apply { data = appInstances.data.first()}
                } else {
                    val appInstance = buildAppInstanceResource(user, device)
                    createAppInstance(appInstance)
                }
                // Runs while the mutex is still held.
                onResult(ConnectResponse.Success(AuthResources(user, device, appInstance)))
            }
        }
    }
}
