package com.brarilia.vpn.v2.di;

import com.brarilia.vpn.v2.launcher.process.ProcessSyncRegions;

import kotlin.Metadata;

@Metadata(d1 = {"\0\u0016\n\u0002\u0018\u0002\n\u0002\u0010\0\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\bg\u0018\u00002\u00020\u0001J\u0010\u0010\u0002\u001a\u00020\u00032\u0006\u0010\u0004\u001a\u00020\u0005H&\u00a8\u0006\u0006"}, d2 = {"Lcom/brarilia/vpn/v2/di/SyncRegionsComponent;", "", "inject", "", "processSyncRegions", "Lcom/brarilia/vpn/v2/launcher/process/ProcessSyncRegions;", "app_release"}, mv = {1, 1, 15})
public abstract interface SyncRegionsComponent {
    
    public abstract void inject(ProcessSyncRegions processSyncRegions);
}
