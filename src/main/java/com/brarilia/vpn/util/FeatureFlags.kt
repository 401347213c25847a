package com.brarilia.vpn.util

/**
 * Switches of the main screen's licence request.
 */
object FeatureFlags {

    /** Whether the licence request asks for the feature set of this client. */
    fun isEnabled(): Boolean = true
}
