/*
 * Wraps any Throwable in a license sync Failure result, and can be passed as a function from
 * Throwable to that result.
 */
package com.brarilia.vpn.v2.launcher

object SyncLicenseFailureMapper : (Throwable) -> LauncherResult.SyncLicenseResult.Failure {

    override fun invoke(error: Throwable): LauncherResult.SyncLicenseResult.Failure {
        return LauncherResult.SyncLicenseResult.Failure(error)
    }
}
