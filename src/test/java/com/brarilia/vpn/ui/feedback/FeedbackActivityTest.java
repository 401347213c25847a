/*
 * Checks that the feedback screen loads the form URL from its extra, with device, product,
 * platform and language parameters added, and that JavaScript is enabled in its web view.
 */
package com.brarilia.vpn.ui.feedback;

import android.content.Intent;
import android.webkit.WebView;

import com.brarilia.vpn.R;
import com.brarilia.vpn.util.PurchaseSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void formLoadsWithTheDeviceAndProductParameters() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FeedbackActivity.class)
                .putExtra(PurchaseSupport.getUrlPageKey(), "https://feedback.example/form");
        FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();

        WebView web = screen.findViewById(R.id.feedbackView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("https://feedback.example/form?DeviceID=" + screen.deviceID + "&ProductID=com.brarilia.vpn&ProductVersion=3.9.7"));
        assertTrue(url, url.endsWith("&PlatformType=android&PlatformVersion=" + screen.platformVersion
                + "&BundleID=com.brarilia.vpn&lang=" + screen.productLanguage));
        // The device id the screen computes must be 40 characters long.
        assertEquals(40, screen.deviceID.length());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }
}
