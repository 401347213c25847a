package com.brarilia.vpn.util

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.facebook.ads.AdSize
import com.facebook.ads.AdView

/**
 * The banner ad shown to free users.
 */
object AdsHelper {

    /** Puts a banner for [placementId] into [container] and loads it. */
    fun loadAd(activity: Activity, container: ViewGroup, placementId: String) {
        val adView = AdView(activity, placementId, AdSize.BANNER_HEIGHT_50)
        container.removeAllViews()
        container.addView(adView)
        container.visibility = View.VISIBLE
        adView.loadAd()
    }
}
