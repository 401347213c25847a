/*
 * Result types of the launcher use cases. Each nested sealed class has exactly one Success and one
 * Failure. A when over one of them is therefore exhaustive without an else branch, as VpnViewModel
 * relies on.
 */
package com.brarilia.vpn.v2.launcher

import com.brarilia.vpn.v2.repository.vo.Host
import com.brarilia.vpn.v2.repository.vo.License
import com.brarilia.vpn.v2.repository.vo.Traffic
import com.brarilia.vpn.v2.ui.main.fragment.ConnectionStatus

/**
 * What one run of a launcher use case gave: a success with its value, or the failure.
 */
sealed class LauncherResult {

    /**
     * Success carries the screen state worked out by VpnUtil.getAppStatus().
     */
    sealed class SyncConnectionStatusResult : LauncherResult() {
        data class Success(val status: ConnectionStatus) : SyncConnectionStatusResult()
        data class Failure(val error: Throwable) : SyncConnectionStatusResult()
    }

    /**
     * Success carries the licence from the API, or the cached one when the API failed.
     */
    sealed class SyncLicenseResult : LauncherResult() {
        data class Success(val license: License) : SyncLicenseResult()
        data class Failure(val error: Throwable) : SyncLicenseResult()
    }

    /**
     * Success carries only hosts whose type is VpnRepository.HOST_TYPE.
     */
    sealed class SyncRegionsResult : LauncherResult() {
        data class Success(val hosts: List<Host>) : SyncRegionsResult()
        data class Failure(val error: Throwable) : SyncRegionsResult()
    }

    /**
     * Success carries the traffic from the API, or the cached row.
     */
    sealed class SyncTrafficResult : LauncherResult() {
        data class Success(val traffic: Traffic) : SyncTrafficResult()
        data class Failure(val error: Throwable) : SyncTrafficResult()
    }

    /**
     * Success echoes back the host that was written.
     */
    sealed class UpdateHostResult : LauncherResult() {
        data class Success(val host: Host) : UpdateHostResult()
        data class Failure(val error: Throwable) : UpdateHostResult()
    }
}
