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

/**
 * Shows the feedback web page from the intent URL, with device and product details added as query
 * parameters.
 */
public final class FeedbackActivity extends AppCompatActivity {
    public java.lang.String BASE_URL;
    /**
     * These fields are read from the application context when the activity is constructed, before
     * onCreate.
     */
    public final java.lang.String bundleID = BrariliaVPNApplication.Companion.getAppContext().getPackageName();
    public final java.lang.String deviceID = HardwareIdentifiers.getId(BrariliaVPNApplication.Companion.getAppContext(), HardwareIdentifiers.ID_TYPE.BRARILIA);
    public final java.lang.String platformType = "android";
    public final java.lang.String platformVersion = DeviceInfo.getOperatingSystemVersion();
    public final java.lang.String productID = BrariliaVPNApplication.Companion.getProductId();
    public final java.lang.String productLanguage;
    public final java.lang.String productVersion;
    public java.util.HashMap viewCache;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        setContentView((int) R.layout.activity_feeedback);
        Intent intent = getIntent();
        // The launching intent must carry extras holding the page URL under the URL page key.
        java.lang.String string = intent.getExtras().getString(PurchaseSupport.Companion.getUrlPageKey());
        this.BASE_URL = string;
        WebView webView = (WebView) _$_findCachedViewById(R.id.feedbackView);
        webView.setWebViewClient(new FeedbackWebViewClient(this));
        WebView webView2 = (WebView) _$_findCachedViewById(R.id.feedbackView);
        WebSettings settings = webView2.getSettings();
        // The feedback page is loaded with JavaScript on, so the lint warning is suppressed.
        settings.setJavaScriptEnabled(true);
        WebView webView3 = (WebView) _$_findCachedViewById(R.id.feedbackView);
        // Gives "base?DeviceID=d&ProductID=p&ProductVersion=v&..." with each value appended as it
        // is, without URL encoding.
        java.lang.StringBuilder sb = new java.lang.StringBuilder();
        java.lang.String str = this.BASE_URL;
        sb.append(str);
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
        // productLanguage is sent twice, as ProductLanguage and again after "lang=".
        TextUtils2.appendParam(sb, this.bundleID, '&', "lang=");
        sb.append(this.productLanguage);
        webView3.loadUrl(sb.toString());
    }

    public FeedbackActivity() {
        // Locale.toString() gives forms such as "en_US", and this value is fixed for the
        // activity's lifetime.
        java.lang.String locale = Locale.getDefault().toString();
        this.productLanguage = locale;
        this.productVersion = DeviceInfo.getApplicationVersion(BrariliaVPNApplication.Companion.getAppContext());
    }

    public View _$_findCachedViewById(int i) {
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
