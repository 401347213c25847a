/*
 * Abstract module with one method returning VpnConnectionFragment; it holds no logic.
 */
package com.brarilia.vpn.v2.di;

import com.brarilia.vpn.v2.ui.main.fragment.VpnConnectionFragment;

public abstract class FragmentBuildersModule {
    
    public abstract VpnConnectionFragment contributeVpnConnectionFragment();
}
