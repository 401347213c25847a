package com.brarilia.vpn.v2.repository.vo

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The user's traffic in bytes: [used] of [limit] (0 = unlimited); the `traffic` table keeps one row.
 */
@Entity(tableName = "traffic")
data class Traffic(
        @PrimaryKey val id: Int,
        val grace_period: Int,
        val limit: Long,
        val used: Long)
