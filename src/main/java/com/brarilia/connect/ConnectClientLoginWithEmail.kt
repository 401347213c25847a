package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AuthResources
import com.brarilia.connect.model.AuthorizationGrant
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.DeviceResource
import com.brarilia.connect.model.UserResource
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**Performs a complete login for user with email and password.
 * Passes an [AuthResources] object, which contains User, Device and app instance, to [onResult]
 * */
fun ConnectClient.loginWithEmail(
    email: String,
    pwd: String,
    captcha: String = "",
    otpHeaders: Map<String, String>?,
    onResult: (ConnectResponse<AuthResources>) -> Unit
) {
    // Returns at once; the result reaches onResult from a coroutine, not on the caller's thread.
    GlobalScope.launch {
        // Holding oauthMutex across the whole flow keeps token load and save from interleaving, so
        // a concurrent login sees the saved token and skips the client-credentials bootstrap.
        oauthMutex.withLock {
            // Errors thrown by any step below are passed to guardExceptions with onResult and the
            // "loginWithEmail" tag, so later steps do not run.
            guardExceptions(onResult, "loginWithEmail") {
                // check if a complete login was performed previously
                val storedToken = tokenPersist.load()?.let { "Bearer " + it.accessToken }

                // perform full login, for current user
                val bearerToken = storedToken ?: run {
                    // get temporary token
                    val tempToken = getTemporaryToken(
                        basicToken,
                        AuthorizationGrant(
                            grantType = "client_credentials"
                        )
                    ).let { "Bearer " + it.accessToken }

                    // create user
                    createUser(tempToken, buildUserResource())

                    // create device
                    createDevice(tempToken, buildDeviceResource(hwId))

                    // get permanent token
                    getPermanentToken(
                        tempToken,
                        AuthorizationGrant(
                            grantType = "authorization_code",
                            clientId = this@loginWithEmail.clientId
                        )
                    )
                        .apply { tokenPersist.save(this) }
                        .let { "Bearer " + it.accessToken }
                }

                // login: get user token
                val (token, trustedToken) = getPermanentToken(
                    bearerToken,
                    AuthorizationGrant(grantType = "password", userName = email, password = pwd, captcha = captcha),
                    otpHeaders.orEmpty()
                )

                // save login token
                tokenPersist.save(token)

                // get the logged in user
                val user: UserResource = getMe()

                // get the current device
                val device: DeviceResource = getMyDevice()

                // save user/device id for future use
                userId = user.data?.id.orEmpty()
                // A missing id becomes an empty string, which is then sent as the "device" filter
                // for the app-instance lookup.
                deviceId = device.data?.id.orEmpty()

                // get app instances for the app and device
                val foundInstances = getAppInstances(
                    params = *arrayOf(
                        "app.service" to appService,
                        "device" to deviceId
                    )
                )

                // use a new app instance resource if one exists, or create a new app instance
                val appInstance = if (foundInstances.data.isEmpty()) {
                    // app instance resource payload
                    val appInstanceResource = buildAppInstanceResource(user, device)

                    // create app instance
                    createAppInstance(appInstanceResource)
                } else {
                    // an app instance already exists
                    AppInstanceResource(foundInstances.data.first())
                }

                // onResult runs while oauthMutex is still held, and the lock is not reentrant, so
                // a callback that waits on another call guarded by it will block.
                onResult(ConnectResponse.Success(AuthResources(user, device, appInstance, trustedToken)))
            }
        }
    }
}
