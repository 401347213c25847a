/*
 * Wraps any Throwable in a host-update Failure result, and can be passed as a function from
 * Throwable to that result.
 */
package com.brarilia.vpn.v2.launcher

object UpdateHostFailureMapper : (Throwable) -> LauncherResult.UpdateHostResult.Failure {

    override fun invoke(error: Throwable): LauncherResult.UpdateHostResult.Failure {
        return LauncherResult.UpdateHostResult.Failure(error)
    }
}
