/*
 * Stand-in for the Facebook Audience Network ad SDK (com.facebook.ads), which is not reachable here:
 * a banner view that, once loadAd is called, shows a placeholder ad (a solid band naming the
 * placement) at the banner's height. No network is used.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AdView extends RelativeLayout {
    private final String placementId;
    private final AdSize adSize;
    private boolean loaded;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    public String getPlacementId() {
        return placementId;
    }

    public void loadAd() {
        if (loaded) return;
        loaded = true;
        TextView ad = new TextView(getContext());
        ad.setText("Ad · " + placementId);
        ad.setGravity(Gravity.CENTER);
        ad.setTextColor(Color.WHITE);
        ad.setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A));
        int height = (int) (adSize.getHeight() * getResources().getDisplayMetrics().density);
        addView(ad, new LayoutParams(LayoutParams.MATCH_PARENT, height));
    }

    public void destroy() {
        removeAllViews();
        loaded = false;
    }
}
