package com.brarilia.vpn.util

import java.util.concurrent.TimeUnit

object TimeUtils {

    /** The given amount of [unit] in milliseconds. */
    fun toMillis(unit: TimeUnit, amount: Long): Long = unit.toMillis(amount)
}
