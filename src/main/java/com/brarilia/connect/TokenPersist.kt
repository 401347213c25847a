package com.brarilia.connect

import android.util.Log
import androidx.annotation.IntDef
import com.brarilia.connect.model.OAuthToken

/**
 * Where the client keeps the token of its session.
 */
interface TokenPersist {
    fun save(value: OAuthToken)
    fun load(defaultValue: OAuthToken? = null): OAuthToken?
    fun exists(): Boolean
    fun clear(): Boolean
}

/**
 * Where the client writes its log.
 */
interface Logger {
    fun debug(tag: String, message: String)
    fun error(tag: String, message: String)
    fun error(tag: String, message: String, throwable: Throwable)
}

/**
 * Writes to the Android log.
 */
class DefaultLogger : Logger {
    override fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    override fun error(tag: String, message: String) {
        Log.e(tag, message)
    }

    override fun error(tag: String, message: String, throwable: Throwable) {
        Log.e(tag, message, throwable)
    }
}

/**
 * The state of an app instance.
 */
enum class State(val state: String) {
    ACTIVE("active"),
    INACTIVE("inactive")
}

/**
 * The client's own status codes of a response (ConnectClient.ERROR_*).
 */
@Retention(AnnotationRetention.SOURCE)
@IntDef(
    ConnectClient.ERROR_NO_INTERNET_CONNECTION,
    ConnectClient.ERROR_REQUIRES_AUTHORIZATION,
    ConnectClient.ERROR_AUTH_INVALID_REAUTH,
    ConnectClient.ERROR_REFRESH_FAILED_INTERNAL
)
annotation class Status

/**
 * A failure of a Connect call that is no HTTP error, by the resource it was about.
 */
open class ConnectException(cause: Exception) : Exception(cause)
class ConnectUserResourceException(cause: Exception) : ConnectException(cause)
class ConnectDeviceResourceException(cause: Exception) : ConnectException(cause)
class ConnectAppInstanceResourceException(cause: Exception) : ConnectException(cause)
class ConnectLicenseResourceException(cause: Exception) : ConnectException(cause)
class ConnectActionResourceException(cause: Exception) : ConnectException(cause)
class ConnectDeviceLocationResourceException(cause: Exception) : ConnectException(cause)
class ConnectTransactionResourceException(cause: Exception) : ConnectException(cause)
class ConnectAppEventResourceException(cause: Exception) : ConnectException(cause)
class ConnectDeploymentUrlResourceException(cause: Exception) : ConnectException(cause)
