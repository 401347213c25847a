package com.brarilia.vpn.v2.repository.vo

import androidx.room.Entity

/**
 * A VPN host (region) as the VPN API sends it and the `hosts` table caches it. [type] is the
 * engine the host serves, [uuid] the engine profile made for it.
 */
@Entity(tableName = "hosts", primaryKeys = ["id"])
data class Host(
        val host: String,
        val id: String,
        val name: String,
        val port: String?,
        val protocol: String?,
        val uuid: String?,
        val type: String?)
