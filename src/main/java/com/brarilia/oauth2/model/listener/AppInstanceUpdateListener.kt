package com.brarilia.oauth2.model.listener

/**
 * Result of an app instance update.
 */
interface AppInstanceUpdateListener {
    fun onUpdateSuccess()
    fun onUpdateError()
}
