package com.brarilia.vpn.util

class LicenseType {
    companion object {
        /** The licence type of a paying user. */
        fun proType(): String = "pro"
    }
}
