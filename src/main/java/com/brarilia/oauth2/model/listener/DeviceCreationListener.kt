package com.brarilia.oauth2.model.listener

import com.android.volley.VolleyError

/**
 * Result of creating, fetching or updating the device.
 */
interface DeviceCreationListener {
    fun onDeviceCreationSuccess()
    fun onDeviceCreationError(error: VolleyError?)
}
