/*
 * Opens a feedback web page in a WebView, with device and product details appended as query
 * parameters. The base URL comes from the launching intent. The ID, version, language and platform
 * fields are all filled when the activity is constructed, before onCreate runs. onCreate joins
 * them into one URL and loads it with JavaScript enabled and a FeedbackWebViewClient attached.
 */
package com.brarilia.vpn.ui.feedback;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.brarilia.common.id.HardwareIdentifiers;
import com.brarilia.common.utils.DeviceInfo;
import lib.modules.vpn.ui.feedback.FeedbackWebViewClient;
import com.brarilia.vpn.util.PurchaseSupport;
import lib.support.text.builder.TextUtils2;

import com.brarilia.vpn.BrariliaVPNApplication;
import com.brarilia.vpn.R;

import java.util.Locale;

public final class FeedbackActivity extends AppCompatActivity {
    public String BASE_URL;
    public final String bundleID = BrariliaVPNApplication.Companion.getAppContext().getPackageName();
    public final String deviceID = HardwareIdentifiers.getId(BrariliaVPNApplication.Companion.getAppContext(), HardwareIdentifiers.ID_TYPE.BRARILIA);
    public final String platformType = "android";
    public final String platformVersion = DeviceInfo.getOperatingSystemVersion();
    public final String productID = BrariliaVPNApplication.Companion.getProductId();
    public final String productLanguage;
    public final String productVersion;
    public java.util.HashMap viewCache;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_feeedback);
        Intent intent = getIntent();
        // The launching intent must carry extras holding the base URL under the key given by
        // PurchaseSupport, because getExtras() returns null when there are none.
        this.BASE_URL = intent.getExtras().getString(PurchaseSupport.Companion.getUrlPageKey());
        WebView webView = (WebView) findCachedViewById(R.id.feedbackView);
        webView.setWebViewClient(new FeedbackWebViewClient(this));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // For a device whose default locale is en_US, the query carries ProductLanguage=en_US, and
        // PlatformType is always android.
        StringBuilder sb = new StringBuilder();
        sb.append(this.BASE_URL);
        sb.append("?DeviceID=");
        sb.append(this.deviceID);
        sb.append("&ProductID=");
        sb.append(this.productID);
        sb.append("&ProductVersion=");
        sb.append(this.productVersion);
        sb.append("&ProductLanguage=");
        sb.append(this.productLanguage);
        sb.append("&PlatformType=");
        sb.append(this.platformType);
        sb.append("&PlatformVersion=");
        sb.append(this.platformVersion);
        sb.append("&BundleID=");
        // appendParam receives the bundle ID, an '&' separator and the lang= key; the locale
        // appended on the next line follows whatever it writes.
        TextUtils2.appendParam(sb, this.bundleID, '&', "lang=");
        sb.append(this.productLanguage);
        webView.loadUrl(sb.toString());
    }

    /**
     * Field initializers run before this body, so the device, product and bundle values are
     * already set. The language is read from the default locale at construction time, so a later
     * locale change does not alter it.
     */
    public FeedbackActivity() {
        this.productLanguage = Locale.getDefault().toString();
        this.productVersion = DeviceInfo.getApplicationVersion(BrariliaVPNApplication.Companion.getAppContext());
    }

    /**
     * Works as a lazy id-to-view cache: ids that cannot be resolved are stored as null and looked
     * up again on each call.
     */
    public View findCachedViewById(int i) {
        if (this.viewCache == null) {
            this.viewCache = new java.util.HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        if (view == null) {
            view = findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }
}
