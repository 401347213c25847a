package com.brarilia.vpn.v2.launcher

/**
 * Wraps any throwable unchanged as the host update failure result.
 */
object UpdateHostFailureMapper : (Throwable) -> LauncherResult.UpdateHoseResult.Failure {

    override fun invoke(error: Throwable): LauncherResult.UpdateHoseResult.Failure {
        return LauncherResult.UpdateHoseResult.Failure(error)
    }
}
