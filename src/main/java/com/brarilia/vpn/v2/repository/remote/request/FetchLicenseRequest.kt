/*
 * Query values for the licence call, plus the body sent with it.
 */
package com.brarilia.vpn.v2.repository.remote.request

import com.brarilia.vpn.v2.repository.remote.retrofit.FetchLicenseBody

data class FetchLicenseRequest(val email: String, val guid: String, val featureEnabled: Boolean, val body: FetchLicenseBody)
