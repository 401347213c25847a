package com.brarilia.vpn.v2.di;

import com.brarilia.vpn.v2.ui.main.fragment.VpnConnectionFragment;

import kotlin.Metadata;

@Metadata(d1 = {"\0\u0012\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\b'\u0018\u00002\u00020\u0001B\u0005\u00a2\u0006\u0002\u0010\u0002J\b\u0010\u0003\u001a\u00020\u0004H'\u00a8\u0006\u0005"}, d2 = {"Lcom/brarilia/vpn/v2/di/FragmentBuildersModule;", "", "()V", "contributeVpnConnectionFragment", "Lcom/brarilia/vpn/v2/ui/main/fragment/VpnConnectionFragment;", "app_release"}, mv = {1, 1, 15})
public abstract class FragmentBuildersModule {
    
    public abstract VpnConnectionFragment contributeVpnConnectionFragment();
}
