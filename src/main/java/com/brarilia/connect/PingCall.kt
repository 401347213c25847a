/*
 * Marks this client as online. It looks up the app instances for the configured app service and
 * device, then updates each one with ONLINE status and the client's time-to-live as its expiration
 * timeout. Failures are not thrown; they are passed to onResult, either parsed from the HTTP
 * response or wrapped and logged.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResource
import com.brarilia.connect.model.AppInstanceStatus
import com.brarilia.connect.model.ConnectResponse
import com.brarilia.connect.model.Resources
import retrofit2.HttpException

internal class PingCall(
    private val onResult: (ConnectResponse<AppInstanceResource>) -> Unit
) {
    suspend fun execute() {
        val action = "ping"
        try {
            // Ensures the device id is resolved before the stored one is used below
            ConnectClient.getMyDeviceId()
            // The updates run one after another. If any call throws, the loop stops, later
            // instances stay unchanged, and the error goes to onResult.
            getAppInstances(
                "app.service" to ConnectClient.appService,
                "device" to ConnectClient.deviceId
            ).data.forEach {
                // Instances with a null id are skipped, because the update call is addressed by
                // id.
                it.id?.run {
                    updateAppInstance(
                        this,
                        Resources.appInstance {
                            status = AppInstanceStatus.ONLINE
                            expirationTimeout = ConnectClient.myTimeToLiveSeconds
                        }
                    )
                }
            }
        } catch (e: HttpException) {
            onResult(e.parseError())
        } catch (e: Exception) {
            val ex = e.wrapException(AppInstanceResource::class)
            ConnectClient.logger.error("guardExceptions", "fatal exception executing '$action'", ex)
            onResult(ConnectResponse.Error(status = "-1", message = "fatal exception executing '$action' $ex"))
        }
    }
}
