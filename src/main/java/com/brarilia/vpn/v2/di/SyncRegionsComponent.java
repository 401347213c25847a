/*
 * Component contract with one inject method for ProcessSyncRegions, implemented by
 * DaggerSyncRegionsComponent.
 */
package com.brarilia.vpn.v2.di;

import com.brarilia.vpn.v2.launcher.process.ProcessSyncRegions;

public interface SyncRegionsComponent {
    
    void inject(ProcessSyncRegions processSyncRegions);
}
