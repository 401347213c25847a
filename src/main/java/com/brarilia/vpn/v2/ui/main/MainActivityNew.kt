/*
 * Hosts VpnConnectionFragment in the main screen and implements PhantomVpnDrawer for it. The
 * fragment reports drawer icon taps and licence changes through that interface, and the activity
 * changes the drawer to match.
 */
package com.brarilia.vpn.v2.ui.main

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import com.brarilia.vpn.R
import com.brarilia.vpn.util.LicenseType
import com.brarilia.vpn.v2.repository.vo.License
import com.brarilia.vpn.v2.ui.main.fragment.VpnConnectionFragment
import dagger.android.DispatchingAndroidInjector

/**
 * The main screen: the drawer and VpnConnectionFragment. The Application injects it (DaggerAppComponent).
 */
class MainActivityNew : AppCompatActivity(), PhantomVpnDrawer {

    /**
     * Set by injection before use; reading it earlier throws.
     */
    lateinit var fragmentInjector: DispatchingAndroidInjector<Fragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_new)
        // After a configuration change the fragment manager restores the fragment itself, so
        // adding one again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.v2FragmentContainer, VpnConnectionFragment())
                    .commit()
        }
    }

    /**
     * The drawer sits on the start edge, so START is both checked and toggled.
     */
    override fun onDrawerIconClick() {
        val drawer = findViewById<DrawerLayout>(R.id.v2DrawerLayout)
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START)
        } else {
            drawer.openDrawer(GravityCompat.START)
        }
    }

    override fun updateLicense(license: License) {
        // Only an exact match with LicenseType.proType() counts as pro; any other type, "free"
        // included, shows the free label.
        val pro = LicenseType.proType() == license.type
        findViewById<TextView>(R.id.v2DrawerLicense).setText(if (pro) R.string.v2_drawer_license_pro else R.string.v2_drawer_license_free)
    }
}
