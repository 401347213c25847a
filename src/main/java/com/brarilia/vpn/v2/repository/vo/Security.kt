package com.brarilia.vpn.v2.repository.vo

/**
 * A key pair, as SecurityDao names it.
 */
data class Security(
        val id: Int,
        val public_key: String,
        val private_key: String)
