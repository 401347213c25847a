/*
 * Query values for the traffic call: user guid and email.
 */
package com.brarilia.vpn.v2.repository.remote.request

data class FetchUserRequest(val guid: String, val email: String)
