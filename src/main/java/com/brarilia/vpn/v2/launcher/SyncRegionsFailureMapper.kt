/*
 * Wraps any Throwable in a regions sync Failure result, and can be passed as a function from
 * Throwable to that result.
 */
package com.brarilia.vpn.v2.launcher

object SyncRegionsFailureMapper : (Throwable) -> LauncherResult.SyncRegionsResult.Failure {

    override fun invoke(error: Throwable): LauncherResult.SyncRegionsResult.Failure {
        return LauncherResult.SyncRegionsResult.Failure(error)
    }
}
