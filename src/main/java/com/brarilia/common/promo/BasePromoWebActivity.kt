/*
 * Shows a promotional web page for a campaign passed in the starting intent and turns clicks on
 * specially formed links in that page into buy, skip or close actions. onCreate parses the
 * campaign JSON and prepares the WebView, but the page itself is loaded only when the billing base
 * class delivers the inventory to onInventoryAvailable, which builds the page URL from the
 * campaign and the store prices. The WebViewClient replaces the page with an inline error page on
 * a main-page failure or a load timeout, and intercepts DATA_SCHEME links, which carry an action,
 * a SKU and a campaign id. Subclasses react through the abstract callbacks.
 */
package com.brarilia.common.promo

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import com.brarilia.common.R
import com.brarilia.common.licensing.PurchaseLicenseBaseActivity
import com.brarilia.common.licensing.models.billing.IabResult
import com.brarilia.common.licensing.models.billing.Inventory
import com.brarilia.common.licensing.models.billing.Purchase
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.annotations.SerializedName

import java.util.Locale

abstract class BasePromoWebActivity : PurchaseLicenseBaseActivity() {

    /**
     * Set only in onInventoryAvailable; while it is false, launchPurchaseFlow shows an error and
     * finishes, so a buy link clicked before prices arrive closes the screen.
     */
    private var inventoryReady = false

    /**
     * Assigned in onCreate only when the JSON parses; on every other path the activity is
     * finishing, which is why getManagedSKUs checks isFinishing before reading it.
     */
    protected lateinit var campaignInfo: CampaignInfo

    /**
     * Assigned in onInventoryAvailable; reading it earlier throws, as with any unset lateinit
     * property.
     */
    protected lateinit var inv: Inventory
    /**
     * Stays null until onPurchaseCompleted gets a purchase that isPurchaseValid accepts.
     */
    protected var completedPurchase: Purchase? = null

    abstract fun onSkipAction()
    abstract fun onBuyAction()
    abstract fun onCloseAction()
    abstract fun onInventoryLoaded()
    abstract fun onPurchaseStarted()
    abstract fun onLoadError(noConnection: Boolean)

    /**
     * Campaign id taken from the last action link clicked in the page.
     */
    protected var htmlCampaignId: String? = null

    /**
     * The last path segment of the intent's data URI, or empty; it becomes the suffix of the
     * campaignsMobile- path segment of the page URL.
     */
    private var app: String = ""

    abstract fun onFinishedPurchasing(purchase: Purchase?)
    abstract fun onBillingError(message: IabResult?)
    abstract fun isPurchaseValid(purchase: Purchase?): Boolean
    abstract fun getDefaultSKU(): String

    override fun onCreate(savedInstanceState: Bundle?) {
        // All three must be present, the intent, its data URI and an EXTRA_CAMPAIGN extra;
        // otherwise the else branch logs and finishes.
        if (intent != null && intent.data != null && intent?.extras?.containsKey(EXTRA_CAMPAIGN) == true) {
            app = intent.data?.lastPathSegment ?: ""
            val jsonCampaign = intent.extras?.getString(EXTRA_CAMPAIGN)

            val campaignInfo: CampaignInfo?
            try {
                // Gson returns null for a null extra, which the null check below handles; only
                // malformed JSON throws.
                campaignInfo = Gson().fromJson<CampaignInfo>(jsonCampaign, CampaignInfo::class.java)
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "malformed campaign json", e)
                finish()
                // super.onCreate is still called before returning, because an Activity that skips
                // it fails with SuperNotCalledException.
                super.onCreate(savedInstanceState)
                return
            }

            if (campaignInfo == null) {
                finish()
                super.onCreate(savedInstanceState)
                return
            }

            this.campaignInfo = campaignInfo
            // Trimming lets the values go into the page URL without stray spaces and lets language
            // codes match exactly, e.g. a languages entry " de" becomes "de" and then matches a
            // German device locale.
            this.campaignInfo.campaignId = this.campaignInfo.campaignId.trim()
            this.campaignInfo.sku = this.campaignInfo.sku.trim()
            this.campaignInfo.languages = this.campaignInfo.languages.map { it.trim() }

            setContentView(R.layout.activity_promo_web)
            findViewById<WebView>(R.id.webView).webViewClient = webViewClient
            findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
            // Reaching 100 hides the loader shown at the end of onCreate, which stays visible
            // through the wait for inventory.
            findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    if (newProgress == 100) {
                        toggleLoading(false)
                    }
                }
            }

            toggleLoading(true)

        } else {
            Log.e(TAG, "activity started without providing campaign info")
            finish()
        }

        // Reached on every path that has not already returned, including the finishing else
        // branch.
        super.onCreate(savedInstanceState)
    }

    /**
     * Both SKUs are requested because onInventoryAvailable reads prices from each; the isFinishing
     * guard avoids touching campaignInfo when onCreate finished without setting it.
     */
    override fun getManagedSKUs(): Collection<String> {
        if (isFinishing) {
            return listOf()
        }

        return listOf(campaignInfo.sku, getDefaultSKU())
    }

    /**
     * A billing error is passed to the subclass first, then the screen closes.
     */
    override fun complain(message: IabResult) {
        onBillingError(message)
        finish()
    }

    override fun setWaitScreen(state: Boolean) {
        // intentionally empty
    }

    /**
     * Looks the loader up on each call, so it works only after setContentView has run.
     */
    fun toggleLoading(isLoading: Boolean) {
        findViewById<FrameLayout>(R.id.loader).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    override fun onInventoryAvailable(inventory: Inventory?) {
        // When this returns early, inventoryReady stays false and no page is loaded.
        if (isFinishing || inventory == null) {
            return
        }

        inventoryReady = true
        inv = inventory!!

        val defaultSku = inventory!!.getSkuDetails(getDefaultSKU())
        val sku = inventory!!.getSkuDetails(campaignInfo.sku)
        // Falls back to "en" when the device language is not listed, e.g. "fr" with languages
        // ["de","en"] loads the "en" page; "en" is used even if the campaign does not list it.
        var language = Locale.getDefault().language
        if (!campaignInfo.languages.contains(language)) {
            language = "en"
        }

        // With an introductory price, both prices come from the campaign SKU (regular and
        // introductory); without it, the default SKU's price is the standard one and the campaign
        // SKU's price is the discounted one. A missing SKU makes the value null, which string
        // concatenation writes as "null".
        val standardPrice: String? = if (campaignInfo.hasIntroductoryPrice) sku?.priceValue else defaultSku?.priceValue
        val discountedPrice: String? = if (campaignInfo.hasIntroductoryPrice) sku?.introductoryPriceValue else sku?.priceValue

        // Values are appended as they are, without URL encoding.
        findViewById<WebView>(R.id.webView).loadUrl("$BASE_URL/$language/campaignsMobile-$app/" +
                "?sku=" + campaignInfo.sku +
                "&campaignId=" + campaignInfo.campaignId +
                "&standardPrice=" + standardPrice +
                "&discountedPrice=" + discountedPrice +
                "&currency=" + sku?.currencyCode +
                "&discount=" + campaignInfo.discount
        )

        onInventoryLoaded()
    }

    override fun onConsumeCompleted(purchase: Purchase?) {
        // nothing
    }

    override fun onPurchaseCompleted(purchase: Purchase) {
        // An invalid purchase only shows a toast; the activity stays open and completedPurchase
        // keeps its old value.
        if (!isPurchaseValid(purchase)) {
            Toast.makeText(this, R.string.iab_error_purchase_not_valid, Toast.LENGTH_LONG).show()
        } else {
            setWaitScreen(true)
            completedPurchase = purchase
            onFinishedPurchasing(purchase)
        }
    }

    /**
     * The SKU comes from the clicked link, not from campaignInfo, so the page decides what is
     * bought.
     */
    internal fun launchPurchaseFlow(sku: String, campaignId: String) {
        if (iabHelper == null || !iabHelper.isSetupDone() || !inventoryReady) {
            Log.e(TAG, "error setting up iabhelper, try again later!")
            Toast.makeText(
                this,
                getString(R.string.backend_unknown_error),
                Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        launchPurchaseSubscription(sku)

        setWaitScreen(false)


        // onPurchaseStarted runs right after the flow is launched, before any result reaches
        // onPurchaseCompleted.
        onPurchaseStarted()
    }

    val webViewClient = object : WebViewClient() {
        // Bound to the looper of the thread creating the activity; with no looper it is null and
        // no load timeout is scheduled.
        val handler = Looper.myLooper()?.let { Handler(it) }
        var timeoutActive = false

        @Suppress("OverridingDeprecatedMember")
        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            Log.e(TAG, "failingUrl=" + request?.url?.path + " code=" + errorResponse?.statusCode + " desc=" + errorResponse?.reasonPhrase)
            // Only an HTTP error for the main page swaps in the error page, reported as a server
            // error; failures of sub-resources are just logged.
            if (request?.url?.toString() == view?.url) {
                loadErrorPage(false)
            }
        }

        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.e(TAG, "failingUrl=" + failingUrl + " code=" + errorCode + " desc=" + description)
            // A network-level failure of the main page is reported as no connection.
            if (failingUrl == view?.url) {
                loadErrorPage(true)
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            // Forwards the newer callback to the legacy one, using 0 and empty strings for missing
            // parts.
            onReceivedError(view, error?.errorCode ?: 0, error?.description?.toString() ?: "", request?.url?.toString() ?: "")
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)

            timeoutActive = true
            // If onPageFinished has not cleared timeoutActive within TIMEOUT (30 s), the error
            // page replaces the content. An earlier page's check is dropped first.
            handler?.removeCallbacksAndMessages(null)
            handler?.postDelayed({
                if (timeoutActive) {
                    loadErrorPage(false)
                }
            }, TIMEOUT)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Clearing the flag and pending callbacks stops the timeout from replacing a page that
            // has finished loading.
            timeoutActive = false
            handler?.removeCallbacksAndMessages(null)
        }

        fun loadErrorPage(noConnection: Boolean) {
            findViewById<WebView>(R.id.webView).loadDataWithBaseURL("file:///android_asset/", """
                <html>
                <head>
                    <style type='text/css'>
                        html, body {height:100%;}
                        html {display:table; width:100%;}
                        body {display:table-cell; text-align:center; vertical-align:middle; }
                        h3 { margin: 0 40px ; color:#9e9e9e; }
                        .octopus {
                            background-image: url(octopus-v2.png);
                            background-repeat: no-repeat; background-size: contain;
                            max-width: 200px; height: 158px;
                            display: block;
                            margin: 0 auto 25px auto;
                        }
                        .button {
                            display: inline-block;
                            width: 115px; height: 25px;
                            background: #FFFFFF; color: #9e9e9e;
                            padding: 12px 8px 8px;
                            text-align: center; text-decoration: none;
                            border-radius: 4px; border-color: #9e9e9e; border-style: solid; border-width: 1px;
                            margin: 50px auto 0 auto;
                        }
                    </style>
                </head>
                <body>
                    <div class="octopus"></div>
                    <h3>${getString(if (noConnection) R.string.refresh_no_network else R.string.ErrorContactingApplicationServer)}</h3>
                    <a class="button" href="$DATA_SCHEME$CLOSE_ACTION/0/no-network-connection">${getString(R.string.Close)}</a>
                </body>
                </html>
            """.trimIndent(), "text/html", null, null)

            // The subclass is told after the error page has been requested, with the same
            // noConnection flag.
            onLoadError(noConnection)
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // A null URL returns true, so the WebView does not load anything.
            return interceptUrl(url ?: return true)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return request?.let { interceptUrl(it.url.toString()) } ?: true
        }

        fun interceptUrl(url: String): Boolean {
            // Returning false lets the WebView load ordinary URLs itself.
            if (!url.startsWith(DATA_SCHEME)) {
                return false
            }

            // For example DATA_SCHEME + "buy/promo_sku/spring" gives ["buy", "promo_sku",
            // "spring"].
            val actions = url.drop(DATA_SCHEME.length).split("/")
            // Exactly three parts are required; a trailing slash adds an empty fourth part, so
            // "buy/promo_sku/spring/" is rejected.
            if (actions.size != 3) {
                Log.e(TAG, "clickable item has a malformed action list: " + actions)
                return false
            }

            val action = actions[0]
            val sku = actions[1]
            val campaignId = actions[2]

            // Recorded before dispatch, so it is set even when the action name is unknown.
            htmlCampaignId = campaignId

            // Unknown action names match no branch and still return true, so such a link does
            // nothing.
            when (action) {
                BUY_ACTION -> {
                    launchPurchaseFlow(sku, campaignId)
                    onBuyAction()
                }

                SKIP_ACTION -> {
                    // finish() comes first, so the subclass callbacks run while isFinishing is
                    // already true.
                    finish()
                    onSkipAction()
                }

                CLOSE_ACTION -> {
                    finish()
                    onCloseAction()
                }
            }

            return true
        }
    }

    /**
     * Filled by Gson from the JSON keys of the same names; sku, campaignId and languages are var
     * so onCreate can write the trimmed values back.
     */
    class CampaignInfo(
        @SerializedName("sku") var sku: String,
        @SerializedName("discount") val discount: Int,
        @SerializedName("campaignId") var campaignId: String,
        @SerializedName("hasIntroductoryPrice") val hasIntroductoryPrice: Boolean,
        @SerializedName("languages") var languages: List<String>
    )

    companion object {
        /**
         * Prefix of in-page action links; the rest of the link is action/sku/campaignId.
         */
        const val DATA_SCHEME = "aoe://"
        const val BUY_ACTION = "buy"
        const val SKIP_ACTION = "skip"
        const val CLOSE_ACTION = "close"

        /** The web site of the campaign pages; a setting, so a run can point it at the stand-in. */
        var BASE_URL = "https://www.brarilia.com"
        /**
         * Intent extra key under which the campaign JSON is passed.
         */
        const val EXTRA_CAMPAIGN = "mp"
        /**
         * In milliseconds; used by onPageStarted as the load timeout.
         */
        const val TIMEOUT: Long = 30000

        const val TAG = "BasePromoWebActivity"
    }
}
