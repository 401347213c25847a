/*
 * Fetches app instances that match key-value filters and wraps them in a ConnectResponse.
 */
package com.brarilia.connect

import com.brarilia.connect.model.AppInstanceResourceArray
import com.brarilia.connect.model.ConnectResponse

internal suspend inline fun ConnectClient.getAppInstancesSync(filters: List<Pair<String, String>>): ConnectResponse<AppInstanceResourceArray> {
    return guardExceptionsSync("getAppInstancesSync") {
        // The spread passes the list as vararg arguments, so an empty list passes no filters.
        val result = getAppInstances(*filters.toTypedArray())

        return ConnectResponse.Success(result)
    }
}
