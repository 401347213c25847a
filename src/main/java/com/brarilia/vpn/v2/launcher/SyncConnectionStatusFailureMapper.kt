/*
 * Wraps any Throwable in a connection-status sync Failure result, and can be passed wherever a
 * function from Throwable to that result is expected.
 */
package com.brarilia.vpn.v2.launcher

object SyncConnectionStatusFailureMapper : (Throwable) -> LauncherResult.SyncConnectionStatusResult.Failure {

    override fun invoke(error: Throwable): LauncherResult.SyncConnectionStatusResult.Failure {
        return LauncherResult.SyncConnectionStatusResult.Failure(error)
    }
}
