/*
 * Hosts the SSO login page in a WebView and turns its result into stored OAuth tokens. startAuth
 * must run first: it keeps the data holder and app values, then loads the login URL. When the page
 * navigates to AUTH_DONE, interceptUrl reads the account cookies, and continueAuthFlow saves the
 * tokens and fetches the user and then the device; the chain ends in onSsoAuthSuccess or
 * onSsoAuthError. Load errors, HTTP errors and a page timeout swap in a local error page whose
 * Close link leads to onAuthPageLoadError, and windows the page opens become popup views stacked
 * in the same container.
 */
package com.brarilia.common.sso.webview

import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.VolleyError
import com.brarilia.common.BuildConfig
import com.brarilia.common.R
import com.brarilia.common.gcm.GCMRegistration
import com.brarilia.oauth2.controller.DeviceController
import com.brarilia.oauth2.controller.UserController
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.UserCreationListener
import java.util.Locale
import org.json.JSONObject

/**
 * Subclasses supply the four abstract callbacks, and the overrides of onAuthSuccess, onAuthError,
 * executeOnSuccess and executeOnError funnel into them.
 */
abstract class SsoWebActivity : AppCompatActivity(),
    AuthenticationListener, NetworkResultListener {

    /**
     * Set by onCreateWindow to the newest popup, so a second popup replaces this reference while
     * the first stays in the container.
     */
    private lateinit var webviewPop: WebView
    /**
     * Set by startAuth. continueAuthFlow stores the tokens in it, and while it is null the
     * completion URL ends in onSsoAuthError.
     */
    var dataHolder: OAuthDataHolder? = null
    /**
     * Read by SsoDeviceCreationListener, which fetches app instances only when both this and
     * appService are non-null.
     */
    internal var appAcronym: String? = null
    internal var appService: String? = null

    private val webViewClient = object : WebViewClient() {

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            Log.e(TAG, "@@@ onReceivedHttpError @@@")
            val path = request?.url?.path
            // Only the favicon path is exempt. An HTTP error on any other resource, even a
            // sub-resource of a page that otherwise loaded, swaps in the server-error page.
            if (path?.endsWith("/favicon.ico") != true) {
                loadErrorPage(false, view)
            }
        }

        // The asset folder is the base URL, so the relative octopus-v2.png resolves from the app
        // assets. The Close link resolves to an asset path containing
        // "error/no-network-connection", which interceptUrl consumes. The page goes into the view
        // whose load failed (a popup's or the main one).
        fun loadErrorPage(noConnection: Boolean, view: WebView?) {
            (view ?: findViewById<WebView>(R.id.webView)).loadDataWithBaseURL(
                "file:///android_asset/",
                """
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
                    <h3>${if (noConnection) getString(R.string.refresh_no_network) else getString(R.string.ErrorContactingApplicationServer)}</h3>
                    <a class="button" href="error/no-network-connection">${getString(R.string.Close)}</a>
                </body>
                </html>
            """.trimIndent(), "text/html", null, null
            )
        }


        override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            Log.e(TAG, "@@@ code=$errorCode desc=$description failingUrl=$failingUrl @@@")
            // This legacy callback shows the no-connection text. A failed favicon load is ignored,
            // so a missing icon doesn't hide the page.
            val isFaviconError = failingUrl?.endsWith("/favicon.ico") == true
            if (!isFaviconError) {
                loadErrorPage(true, webView)
            }
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            Log.e(TAG, "onReceivedHttpError")
            // Forwards to the legacy overload so that both API paths share one rule. A null error
            // becomes code 0 with empty text, and a null request becomes an empty URL, which
            // doesn't end with the favicon path and so still shows the error page.
            onReceivedError(view, error?.errorCode ?: 0, error?.description?.toString() ?: "", request?.url?.toString() ?: "")
        }

        // Bound to the looper of the thread that builds the activity; if that thread has none,
        // handler is null and no timeout is ever posted.
        val handler = Looper.myLooper()?.let { Handler(it) }
        // One flag serves every view that shares this client, so a popup's page finish also
        // cancels a pending main-view timeout.
        var timeoutActive = false
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d(TAG, "onPageStarted")
            timeoutActive = true
            // An earlier page's check is dropped, so only the latest page start is timed.
            handler?.removeCallbacksAndMessages(null)
            // Example: a page starting at 0 s and finishing at 4 s has its check removed in
            // onPageFinished, while one still loading at 30 s gets the server-error page in the
            // view that started it.
            handler?.postDelayed({
                if (timeoutActive) {
                    loadErrorPage(false, view)
                }
            },
                TIMEOUT)
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            Log.d(TAG, "onPageFinished, url=$url")
            // Only whether the account cookies exist is logged, never their values.
            val cookies = CookieManager.getInstance().getCookie(ACCOUNTS_URL)
            Log.d(TAG, "##### cookies present:${cookies != null}")
            timeoutActive = false
            handler?.removeCallbacksAndMessages(null)

            // Runs for every finished page, including the local error page, since
            // loadDataWithBaseURL also goes through the page callbacks.
            onAuthPageLoaded()
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            // Returning true stops the WebView from loading the URL; a null URL is left to load
            // normally.
            if (url == null) return false
            return interceptUrl(url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if (request == null) return false
            return interceptUrl(request.url.toString())

        }

        /**
         * Hack to intercept calls from the webview to deviate from the web experience and handle it
         */
        fun interceptUrl(url: String): Boolean {
            Log.d(TAG, "### incerceptUrl ###, url=$url")
            var shouldWeHandleUrl = false
            // Only an exact match with AUTH_DONE counts as completion. The error check below
            // matches anywhere in the URL, so it catches the resolved asset link from the error
            // page.
            if (url == AUTH_DONE) {
                val cookies = CookieManager.getInstance().getCookie(ACCOUNTS_URL)
                Log.d(TAG, "sso auth done")
                // Regardless of whether there are cookies persisted there, we consider this
                // flow to be complete.
                continueAuthFlow(getCookie(cookies ?: ""))
                shouldWeHandleUrl = true
            } else if (url.contains("error/no-network-connection")) {
                // Always reports noConnection as true, whichever error text the page was showing.
                onAuthPageLoadError(true)
                shouldWeHandleUrl = true
            }
            Log.d(TAG, "### shouldWeHandleUrl ? $shouldWeHandleUrl")
            return shouldWeHandleUrl
        }

        // Looks up each COOKIE_KEYS suffix under the build's prefix; for example "prod" +
        // "_mobile_sso" gives PROD_ACCESS_TOKEN, so the map keys match the constants
        // continueAuthFlow reads. For "a=1; prod_mobile_sso=abc", the entry " prod_mobile_sso=abc"
        // contains the key, its split yields "abc", and the map becomes {prod_mobile_sso=abc}. A
        // cookie that is absent leaves its key out of the map.
        fun getCookie(cookies: String): Map<String, String> {
            val env = if (BuildConfig.DEBUG) "acc" else "prod"
            val dict = mutableMapOf<String, String>()
            // Entries keep their leading space after the split, which doesn't matter because
            // matching uses contains.
            val cookiesList = cookies.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (key in COOKIE_KEYS) {
                val cookieKey = env + key
                Log.i(TAG, "cookieKey=$cookieKey")
                val filtered = cookiesList.filter { it.contains(cookieKey) }
                // The limit of 2 splits only at the first '=', so a value such as "x==" stays
                // whole.
                val value = filtered.map { it.split("=".toRegex(), 2).toTypedArray() }
                    .firstOrNull()?.get(1)
                if (value != null) dict[cookieKey] = value
            }
            return dict
        }

        fun continueAuthFlow(cookies: Map<String, String>) {
            // An empty map means none of the three cookies was found.
            if (cookies.isNullOrEmpty()) {
                Log.e(TAG, "something went wrong with sso auth, no cookies available")
                onSsoAuthError()
                return
            }
            // A cookie missing from the map reads as empty, which the check below reports as an
            // error.
            val accessToken = if (BuildConfig.DEBUG) cookies.getOrElse(ACC_ACCESS_TOKEN) { "" } else cookies.getOrElse(
                PROD_ACCESS_TOKEN
            ) { "" }
            val refreshToken = if (BuildConfig.DEBUG) cookies.getOrElse(ACC_REFRESH_TOKEN) { "" } else cookies.getOrElse(
                PROD_REFRESH_TOKEN
            ) { "" }
            val expiresIn =
                if (BuildConfig.DEBUG) cookies.getOrElse(ACC_EXPIRATION_DATE) { "" } else cookies.getOrElse(PROD_EXPIRATION_DATE) { "" }

            // All three values are required, and expiresIn is then read with toLong.
            if (accessToken.isEmpty() || refreshToken.isEmpty() || expiresIn.isEmpty()) {
                Log.e(TAG, "something went wrong with sso auth, no cookies available")
                onSsoAuthError()
                return
            }


            Log.d(TAG, "tokens received, expiresIn=$expiresIn ")
            // run is inline, so the return inside it leaves continueAuthFlow; the error below is
            // reached only when dataHolder is null.
            dataHolder?.run {
                savePermanentAccessToken(accessToken)
                saveRefreshToken(refreshToken)
                saveExpirationDate(expiresIn.toLong())

                //we don't have any anonymous token yet so just save here a blank one
                savePermanentAnonymousAccessToken("")

                // The token is read back from the holder rather than taken from accessToken, so
                // the user fetch sends what the holder actually kept.
                val permanentToken = getPermanentAccessToken()

                if (permanentToken.isNullOrEmpty()) {
                    Log.e(TAG, "something went wrong, no permanent token found, close webview")
                    onSsoAuthError()
                } else {
                    // Chain: fetch user, then the token's device, then SsoDeviceCreationListener, then
                    // either the app-instance fetch or onAuthSuccess.
                    UserController(permanentToken).fetchUser(object : UserCreationListener {
                        override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
                            // this@run is the data holder, and `this` passed as fetchUser's second
                            // argument is that same holder. The device fetch and
                            // SsoDeviceCreationListener both get it, and the listener reads the
                            // device id from it.
                            DeviceController(permanentToken, this@run).fetchDevice(SsoDeviceCreationListener(this@run, this@SsoWebActivity))
                        }

                        override fun onUserCreationError(error: VolleyError?) {
                            onSsoAuthError()
                        }
                    }, this)
                }
                return
            }

            Log.e(TAG, "something went wrong, no dataholder found, close webview")
            onSsoAuthError()
        }
    }

    private val customChromeClient: WebChromeClient = object : WebChromeClient() {
        // Opens windows/tabs requested by the page in a new webview on top of the current one
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            // The popup shares the same WebViewClient and this chrome client, so the completion URL,
            // error pages, timeout and closing also apply to windows the page opens.
            webviewPop = WebView(this@SsoWebActivity).apply {
                isVerticalScrollBarEnabled = false
                isHorizontalScrollBarEnabled = false
                webViewClient = this@SsoWebActivity.webViewClient
                webChromeClient = customChromeClient
                settings.javaScriptEnabled = true
                settings.savePassword = false // Disable password saving
                layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            }
            // The popup is added after the main view in the container, so it draws above it until
            // onCloseWindow removes it.
            val frameLayout = findViewById<FrameLayout>(R.id.container)
            frameLayout.addView(webviewPop)
            // Handing the new view back through the transport and sending the message lets the
            // WebView load the requested window into it; returning true tells it that a window was
            // created.
            val transport = resultMsg.obj as WebView.WebViewTransport
            transport.webView = webviewPop
            resultMsg.sendToTarget()
            return true
        }

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // The loader hides when a page in the main view (or in a popup, which shares this
            // client) reaches 100%. Until then the loader set in onCreate stays visible.
            if (newProgress == 100) {
                toggleLoading(false)
            }
        }

        // A popup that closes itself leaves the container and is destroyed, uncovering the page.
        override fun onCloseWindow(window: WebView) {
            Log.d("onCloseWindow", "called")
            // The popup is built without an id, so it never matches R.id.webView, and a close
            // request from the main view leaves that view in place.
            if (window.id != R.id.webView) {
                findViewById<FrameLayout>(R.id.container).removeView(window)
                window.destroy()
            }
        }
    }

    companion object {

        val TAG: String = SsoWebActivity::class.java.simpleName

        /**
         * In milliseconds, giving 30 seconds from each page start.
         */
        const val TIMEOUT = 30000L
        const val AUTH_ENDPOINT = "auth/login?"
        /**
         * The login page navigates to this URL when it is done. It is never loaded, only matched
         * in interceptUrl.
         */
        const val AUTH_DONE = "ssocommand://mobile.authentication_done"

        /** The account site; a setting, so a run can point it at the stand-in. */
        var ACCOUNTS_URL = "https://accounts.example/"

        // prod
        const val PROD_ACCESS_TOKEN = "prod_mobile_sso"
        const val PROD_EXPIRATION_DATE = "prod_mobile_lifetime_sso"
        const val PROD_REFRESH_TOKEN = "prod_mobile_refresh_sso"

        // acc
        const val ACC_ACCESS_TOKEN = "acc_mobile_sso"
        const val ACC_EXPIRATION_DATE = "acc_mobile_lifetime_sso"
        const val ACC_REFRESH_TOKEN = "acc_mobile_refresh_sso"

        // cookie
        val COOKIE_KEYS = listOf("_mobile_sso", "_mobile_refresh_sso", "_mobile_lifetime_sso")
    }


    /**
     * Called only from interceptUrl, and always with true.
     */
    abstract fun onAuthPageLoadError(noConnection: Boolean)
    abstract fun onAuthPageLoaded()
    /**
     * Reached from each failure in the token, user and device chain, and from onAuthError.
     */
    abstract fun onSsoAuthError()
    /**
     * Reached through onAuthSuccess, and directly from executeOnError.
     */
    abstract fun onSsoAuthSuccess()

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_sso_web)

        findViewById<WebView>(R.id.webView).webViewClient = webViewClient
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        findViewById<WebView>(R.id.webView).webChromeClient = customChromeClient
        // Both window settings are needed for the page's window.open calls to reach
        // onCreateWindow.
        findViewById<WebView>(R.id.webView).settings.javaScriptCanOpenWindowsAutomatically = true
        findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)

        CookieManager.getInstance().setAcceptThirdPartyCookies(findViewById(R.id.webView), true)

        // The loader covers the view until a page reaches 100% in onProgressChanged.
        toggleLoading(true)

        super.onCreate(savedInstanceState)

    }

    fun toggleLoading(isLoading: Boolean) {
        findViewById<FrameLayout>(R.id.loader).visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun startAuth(dataHolder: OAuthDataHolder, clientId: String, anonymousToken: String,
                  shouldShowLanguageOption: Boolean? = false,
                  shouldShowCloseButton: Boolean? = false,
                  shouldShowSocialLogin: Boolean? = true,
                  appAcronym: String? = null, appService: String? = null) {
        Log.d(TAG, "startSSOauth - clientId=$clientId")
        // An empty client id or anonymous token returns silently: nothing is loaded, no error
        // callback runs, and the loader stays visible.
        if (clientId.isEmpty()) return
        if (anonymousToken.isEmpty()) return

        // These must be set before loadUrl, because continueAuthFlow and SsoDeviceCreationListener
        // read them once the page completes.
        this.dataHolder = dataHolder
        this.appAcronym = appAcronym
        this.appService = appService
        // Example: with language "en", client "C", token "T" and the default flags, this gives
        // ACCOUNTS_URL +
        // "en/auth/login?client_id=C&anon_token=T&change_lang=false&close_button=false&social_login=true".
        // A null flag is written as "null", and no value is URL-encoded.
        val url = "$ACCOUNTS_URL${Locale.getDefault().language}/$AUTH_ENDPOINT" +
                "client_id=$clientId&anon_token=$anonymousToken&change_lang=$shouldShowLanguageOption" +
                "&close_button=$shouldShowCloseButton&social_login=$shouldShowSocialLogin"
        // Only the part before '?' is logged, which keeps the anonymous token out of the log.
        Log.d(TAG, "url=${url.substringBefore('?')}")
        findViewById<WebView>(R.id.webView).loadUrl(url)
    }


    override fun onAuthSuccess() = onSsoAuthSuccess()

    override fun onAuthError(error: VolleyError) = onSsoAuthError()

    override fun executeOnSuccess(response: JSONObject) {
        Log.d(TAG, "@@@ fetch app-instances done @@@")

        //Re-register app with GCM
        GCMRegistration.getInstance().register(this, null)

        onAuthSuccess()
    }

    override fun executeOnError(error: VolleyError) {
        Log.e(TAG, "error fetch app-instances")
        // A failed app-instance fetch still ends in onSsoAuthSuccess, as when no app instances are
        // requested, but without the GCM registration.
        onSsoAuthSuccess()
    }
}
