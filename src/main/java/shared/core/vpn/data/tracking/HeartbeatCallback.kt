/*
 * Logs each send outcome. Only a successful send records the current time in the default shared
 * preferences.
 */
package shared.core.vpn.data.tracking

import android.preference.PreferenceManager
import com.brarilia.vpn.BrariliaVPNApplication
import timber.log.Timber

/**
 * Remembers when the last heartbeat was handed to the analytics queue.
 */
class HeartbeatCallback {

    companion object {
        const val KEY_LAST_HEARTBEAT = "last_heartbeat"
    }

    fun onSent(event: String) {
        Timber.d("%s sent", event)
        // The time is stored in epoch milliseconds, and apply writes it without blocking the
        // caller.
        PreferenceManager.getDefaultSharedPreferences(BrariliaVPNApplication.getAppContext()).edit()
            .putLong(KEY_LAST_HEARTBEAT, System.currentTimeMillis()).apply()
    }

    fun onError(event: String, error: Exception) {
        Timber.e(error, "%s not sent", event)
    }
}
