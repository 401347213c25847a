/*
 * Query values for the hosts call: user guid, language and email.
 */
package com.brarilia.vpn.v2.repository.remote.request

data class FetchHostsRequest(val guid: String, val lang: String, val email: String)
