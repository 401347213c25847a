package com.brarilia.oauth2.model

import com.brarilia.common.authentication.oauth2.model.Partner

/**
 * This device as sent to the account backend when it is created.
 */
class Device {
    var partner: Partner? = null
    var hardwareId: String? = null
    var name: String? = null
    var os: String? = null
    var country: String? = null
    var brand: String? = null
    var model: String? = null
    var deviceType: String? = null
    var os_type: String? = null
    var os_version: String? = null
    var appVersion: String? = null
}
