package com.brarilia.vpn.ui.iab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brarilia.vpn.R
import com.brarilia.vpn.core.tracking.EventTracker

/**
 * The upgrade screen, opened from the upgrade banner and the drawer.
 */
class BillingVpnActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_billing_vpn)
        val source = intent.getStringExtra(EXTRA_SOURCE) ?: ""
        EventTracker.trackEvent("Upgrade Screen Shown $source")
        findViewById<TextView>(R.id.billingClose).setOnClickListener { finish() }
    }

    companion object {
        const val EXTRA_SOURCE = "source"

        fun start(context: Context, source: String) {
            val intent = Intent(context, BillingVpnActivity::class.java).putExtra(EXTRA_SOURCE, source)
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
    }
}
