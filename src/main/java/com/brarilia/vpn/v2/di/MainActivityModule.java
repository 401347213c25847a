/*
 * Abstract module with one method returning MainActivityNew; it holds no logic.
 */
package com.brarilia.vpn.v2.di;

import com.brarilia.vpn.v2.ui.main.MainActivityNew;

public abstract class MainActivityModule {
    
    public abstract MainActivityNew contributeMainActivity();
}
