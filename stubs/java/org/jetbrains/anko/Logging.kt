// Stand-in for Anko commons' logging helpers (org.jetbrains.anko, not served by any registry):
// AnkoLogger names the tag after the class, info() writes to android.util.Log.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() {
            val tag = javaClass.simpleName
            return if (tag.length <= 23) tag else tag.substring(0, 23)
        }
}

fun AnkoLogger.info(message: Any?, thr: Throwable? = null) {
    if (Log.isLoggable(loggerTag, Log.INFO)) {
        if (thr != null) Log.i(loggerTag, message?.toString() ?: "null", thr)
        else Log.i(loggerTag, message?.toString() ?: "null")
    }
}
