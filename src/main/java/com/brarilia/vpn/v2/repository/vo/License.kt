package com.brarilia.vpn.v2.repository.vo

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The user's licence as the VPN API sends it; the `license` table keeps one row.
 */
@Entity(tableName = "license")
data class License(
        @PrimaryKey val id: Int,
        val app_id: String?,
        val expiration_date: String,
        val grace_period: Int,
        val subscription: Boolean,
        val traffic_limit: Long,
        val type: String,
        val campaign_id: String?)
