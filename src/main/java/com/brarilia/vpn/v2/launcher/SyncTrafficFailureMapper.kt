/*
 * Wraps any Throwable in a traffic sync Failure result, and can be passed as a function from
 * Throwable to that result.
 */
package com.brarilia.vpn.v2.launcher

object SyncTrafficFailureMapper : (Throwable) -> LauncherResult.SyncTrafficResult.Failure {

    override fun invoke(error: Throwable): LauncherResult.SyncTrafficResult.Failure {
        return LauncherResult.SyncTrafficResult.Failure(error)
    }
}
