/*
 * Runs a native sign-in and sign-up screen for email/password, Google and Facebook, which concrete
 * subclasses configure by supplying client credentials, an icon and a data holder. A tab or action
 * click validates the fields and calls performAuthentication, which saves the login/register
 * choice in GeneralPrefs and shows a progress dialog. If no anonymous access token exists yet, it
 * first runs the OAuth client init and resumes from onInitSuccess. Results come back through
 * onActivityResult for the social and OTP screens, and through EventBus onEventMainThread
 * handlers, which receive events only between onResume and onPause. The handlers map backend
 * errors to inline messages or dialogs and re-post the outcome as OAuthCompleted.
 */
package com.brarilia.common.sso.nativeauth

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewSwitcher

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.VolleyError
import com.brarilia.common.GeneralPrefs
import com.brarilia.common.R
import com.brarilia.common.authentication.FacebookConnectActivity
import com.brarilia.common.authentication.GoogleConnectActivity
import com.brarilia.common.backend.Backend
import com.brarilia.common.sso.SSOFragment.AuthMethod
import com.brarilia.common.ui.dialogs.BrariliaDialog
import com.brarilia.common.ui.dialogs.utils.DialogUtils
import com.brarilia.common.utils.ActivityUtility
import com.brarilia.common.utils.DeviceInfo
import com.brarilia.common.utils.NetworkConnectionManager
import com.brarilia.common.utils.PersistenceSharedPreferencesUtil
import com.brarilia.common.utils.UrlFormatter
import com.brarilia.oauth2.model.ResponseErrorCode
import com.brarilia.oauth2.model.User
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.utils.OAuthApiUtils
import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import com.google.android.material.textfield.TextInputEditText

import de.greenrobot.event.EventBus

import java.net.HttpURLConnection
import java.util.Locale

/**
 * Abstract base activity that subclasses complete with the client parameters below. It also serves
 * as the OAuth init listener, the trusted-token store and the data-holder source for
 * SsoOtpActivity.
 */
@Suppress("TooManyFunctions", "LargeClass")
abstract class SsoNativeActivity : AppCompatActivity(), OauthInitListener, SsoOtpActivity.OauthDataHolderCallback, TrustedTokenListener {

    /**
     * Credentials are filled by the validation methods or by the social sign-in results. They are
     * passed to the controller and to the OTP screen, and userEmail is also the preferences key
     * for the trusted token.
     */
    var userEmail = ""
    var userPassword = ""
    var userFullName = ""
    /**
     * Authentication method chosen by the last performAuthentication call. onInitSuccess reads it
     * to resume the flow after the init step.
     */
    protected var authType: String? = AuthMethod.EMAIL.method
    /**
     * True while a progress dialog shown from onActivityResult must survive the onResume that
     * follows. Android calls onActivityResult before onResume, so without this flag onResume would
     * dismiss the dialog at once.
     */
    private var persistProgressIndicator: Boolean = false

    private lateinit var oauthController: SsoNativeController
    private lateinit var progressDialog: ProgressDialog
    /**
     * Records whether the last validation or error display failed. The value is reported to the
     * client callback when password recovery is opened.
     */
    private var errorBefore: Boolean = false

    /**
     * Social tokens are kept only so they can be handed to the OTP screen. They are reset to empty
     * right after that launch.
     */
    private var facebookToken = ""
    private var googleToken = ""
    private var clientCallback: OAuthFlowCallback? = null

    /**
     * Subclasses may supply another layout; onCreate sets up the views only if the layout contains
     * authLayout.
     */
    open val layout: Int
        get() = R.layout.activity_sso_native

    companion object {
        val TAG: String = SsoNativeActivity::class.java.simpleName
        /**
         * Bundle key under which authType survives recreation.
         */
        const val AUTH_TYPE_KEY = "auth_type_key"
        /**
         * These values are stored in GeneralPrefs as the current operation and compared against it
         * in every handler.
         */
        const val LOGIN_OP = "login"
        const val REGISTER_OP = "register"

        /**
         * Request codes that onActivityResult uses to tell the Google, Facebook and OTP results
         * apart.
         */
        const val GOOGLE_AUTHENTICATION_CODE = 6
        const val FACEBOOK_AUTHENTICATION_CODE = 7
        const val OTP_REQUEST_CODE = 8
    }

    /**
     * Set the activity
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layout)

        // Restores the method saved in onSaveInstanceState. With no saved state the field becomes
        // null until performAuthentication sets it.
        authType = savedInstanceState?.getString(AUTH_TYPE_KEY)

        val view = window.decorView.findViewById<View>(android.R.id.content)
        // Views are configured only when the layout holds authLayout; otherwise listeners are not
        // attached and only the controller and dialog are prepared.
        if (view.findViewById<View>(R.id.authLayout) != null) {
            //setup view could be different from the default layout
            appIcon?.let { findViewById<ImageView>(R.id.productIcon).setImageDrawable(it) }
            // The notice string is formatted with the device language code and parsed as HTML.
            // LinkMovementMethod makes its links tappable, and the same text is used on both
            // pages.
            val gdprText = Html.fromHtml(getString(R.string.gdpr_new_notice, Locale.getDefault().language))
            findViewById<TextView>(R.id.registerTermsAndConditions).text = gdprText
            findViewById<TextView>(R.id.registerTermsAndConditions).movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.loginTermsAndConditions).text = gdprText
            findViewById<TextView>(R.id.loginTermsAndConditions).movementMethod = LinkMovementMethod.getInstance()
            // Copies the email field's typeface onto the password fields so both inputs render in
            // the same font.
            findViewById<TextInputEditText>(R.id.registerPasswordField).typeface = findViewById<EditText>(R.id.registerEmailField).typeface
            findViewById<TextInputEditText>(R.id.loginPasswordField).typeface = findViewById<EditText>(R.id.loginEmailField).typeface
            setupActions()

            //start as selected
            findViewById<TextView>(R.id.loginTab).performClick()
        } else {
            Log.i(TAG, "oauth layout not present, skip views initialization")
        }

        // Registers this activity statically so SsoOtpActivity can reach clientDataHolder when it
        // starts.
        SsoOtpActivity.setDataHolderCallback(this)

        // The controller is created after the subclass's dataHolder is reachable and shares that
        // holder with the OTP screen and the init call.
        oauthController = SsoNativeController(dataHolder)

        // A single, non-cancellable indeterminate dialog is reused for every request, and only the
        // show/dismiss helpers below touch it.
        progressDialog = ProgressDialog(this)
        progressDialog.isIndeterminate = true
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
    }

    //required client parameters
    abstract val dataHolder: OAuthDataHolder
    abstract val googleClientId: String
    abstract val clientId: String
    abstract val partner: String
    abstract val appAcronym: String
    abstract val clientCaptchaToken: String
    abstract val appIcon: Drawable?
    abstract val isUserAlreadyRegistered: Boolean

    override fun onResume() {
        super.onResume()

        // After a canceled or returned external screen, this closes any dialog left open unless a
        // follow-up request has just been started.
        if (!persistProgressIndicator) {
            dismissProgressDialog()
        }
        // This greenrobot EventBus version finds the onEventMainThread methods by name and calls
        // them on the main thread. Events posted while the activity is paused are not received
        // here.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(AUTH_TYPE_KEY, authType)
        super.onSaveInstanceState(outState)
    }

    /**
     * Setup UI actions
     */
    private fun setupActions() {
        // Social buttons skip field validation. The boolean passed along tells
        // performAuthentication whether this is a login (true) or a registration (false).
        findViewById<TextView>(R.id.registerTab).setOnClickListener { registerTabClick() }
        findViewById<TextView>(R.id.loginTab).setOnClickListener { loginTabClick() }
        findViewById<FrameLayout>(R.id.registerGoogleAction).setOnClickListener { performAuthentication(AuthMethod.GOOGLE.method, false) }
        findViewById<FrameLayout>(R.id.registerFacebookAction).setOnClickListener { performAuthentication(AuthMethod.FACEBOOK.method, false) }
        findViewById<FrameLayout>(R.id.loginGoogleLogin).setOnClickListener { performAuthentication(AuthMethod.GOOGLE.method, true) }
        findViewById<FrameLayout>(R.id.loginFacebookAction).setOnClickListener { performAuthentication(AuthMethod.FACEBOOK.method, true) }

        // Email actions go to performAuthentication only when every field passes validation.
        findViewById<TextView>(R.id.loginAction).setOnClickListener { if (validateLoginFields()) performAuthentication(AuthMethod.EMAIL.method, true) }
        findViewById<TextView>(R.id.registerAction).setOnClickListener { if (validateRegisterFields()) performAuthentication(AuthMethod.EMAIL.method, false) }

        findViewById<TextView>(R.id.forgotPasswordAction).setOnClickListener { startPasswordRecovery() }
    }

    /**
     * Click on the "LOGIN" button
     */
    protected fun loginTabClick() {
        clearErrors()
        findViewById<TextView>(R.id.registerTab).isSelected = false
        findViewById<TextView>(R.id.loginTab).isSelected = true
        // The ViewSwitcher holds the register page at index 0 and the login page at index 1. This
        // moves forward only when login is not already shown.
        if (findViewById<ViewSwitcher>(R.id.viewFlipper).displayedChild != 1) findViewById<ViewSwitcher>(R.id.viewFlipper).showNext()
        clientCallback?.onLoginTabClick()
    }

    /**
     * Click on the "REGISTER" button
     */
    protected fun registerTabClick() {
        clearErrors()
        findViewById<TextView>(R.id.registerTab).isSelected = true
        findViewById<TextView>(R.id.loginTab).isSelected = false
        // Steps back to index 0 only if the register page is not already visible, so repeated
        // clicks do not toggle the pages.
        if (findViewById<ViewSwitcher>(R.id.viewFlipper).displayedChild != 0) findViewById<ViewSwitcher>(R.id.viewFlipper).showPrevious()
        clientCallback?.onRegisterTabClick()
    }

    /**
     * Validation for login fields
     */
    private fun validateLoginFields(): Boolean {
        // Stores the typed values into the shared fields, which performAuthentication later sends
        // to the controller.
        userEmail = findViewById<EditText>(R.id.loginEmailField).text.toString()
        var userEmailValid = userEmail.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()
        toggleError(findViewById<EditText>(R.id.loginEmailField),
            findViewById(R.id.loginEmailError),
            userEmailValid)

        userPassword = findViewById<TextInputEditText>(R.id.loginPasswordField).text.toString()
        // A password needs at least 5 characters; for example, "abcd" fails and shows the password
        // error.
        val userPasswordValid = userPassword.isNotEmpty() && userPassword.length >= 5
        toggleError(findViewById<TextInputEditText>(R.id.loginPasswordField),
            findViewById(R.id.loginPasswordError),
            userPasswordValid)

        // The email flag is reused to hold the combined result of both checks. Every field is
        // still checked, so all errors appear at once.
        userEmailValid = userEmailValid && userPasswordValid
        errorBefore = !userEmailValid
        return userEmailValid
    }

    /**
     * Validation for register fields
     */
    private fun validateRegisterFields(): Boolean {
        userFullName = findViewById<EditText>(R.id.registerFullNameField).text.toString()
        val userFullNameValid = userFullName.isNotEmpty()
        toggleError(findViewById<EditText>(R.id.registerFullNameField),
            findViewById(R.id.registerFullNameError),
            userFullNameValid)

        userEmail = findViewById<EditText>(R.id.registerEmailField).text.toString()
        var userEmailValid = userEmail.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()
        toggleError(findViewById<EditText>(R.id.registerEmailField),
            findViewById(R.id.registerEmailError),
            userEmailValid)

        userPassword = findViewById<TextInputEditText>(R.id.registerPasswordField).text.toString()
        val userPasswordValid = userPassword.isNotEmpty() && userPassword.length >= 5
        toggleError(findViewById<TextInputEditText>(R.id.registerPasswordField),
            findViewById(R.id.registerPasswordError),
            userPasswordValid)

        // Registration passes only if the name, email and password are all valid.
        userEmailValid = userEmailValid && userPasswordValid && userFullNameValid
        errorBefore = !userEmailValid
        return userEmailValid
    }

    /**
     * Utility method to toggle error.
     *
     * @param view  view which should be toggled.
     * @param error view that displays error.
     * @param valid true if is valid, false otherwise
     */
    private fun toggleError(view: View, error: View, valid: Boolean) {
        // The selected state marks the field as invalid, which the layout can style; the matching
        // error text is shown or hidden alongside.
        view.isSelected = !valid
        error.visibility = if (valid) View.GONE else View.VISIBLE
    }

    /**
     * Clear all errors that were displayed on the screen.
     */
    private fun clearErrors() {
        // Resets every error text and field highlight on both pages, so switching tabs never
        // carries over stale errors.
        findViewById<TextView>(R.id.loginError).visibility = View.GONE
        findViewById<TextView>(R.id.loginEmailError).visibility = View.GONE
        findViewById<TextView>(R.id.loginPasswordError).visibility = View.GONE
        findViewById<EditText>(R.id.loginEmailField).isSelected = false
        findViewById<TextInputEditText>(R.id.loginPasswordField).isSelected = false

        findViewById<TextView>(R.id.registerError).visibility = View.GONE
        findViewById<TextView>(R.id.registerFullNameError).visibility = View.GONE
        findViewById<TextView>(R.id.registerEmailError).visibility = View.GONE
        findViewById<TextView>(R.id.registerPasswordError).visibility = View.GONE
        findViewById<EditText>(R.id.registerFullNameField).isSelected = false
        findViewById<EditText>(R.id.registerEmailField).isSelected = false
        findViewById<TextInputEditText>(R.id.registerPasswordField).isSelected = false
    }

    /**
     * Open the EULA in browser.
     */
    open fun onEulaClick() {
        // The EULA opens only when the device is online; otherwise the shared no-network dialog is
        // shown instead.
        if (!showNoNetworkDialogIfNoConnectivity()) {
            val url = UrlFormatter.formatWithLanguageCode(this, getString(R.string.URLBrariliaDomain), getString(R.string.URLPathEula))
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            // A toast is shown when no activity can handle the view intent.
            if (!ActivityUtility.startActivity(this, intent)) {
                Toast.makeText(this, R.string.no_browser_installed, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Handles the outcome of an email or social request. The stored operation decides whether
     * OAuthCompleted reports a login or a registration.
     */
    fun onEventMainThread(event: OAuthResult) {
        Log.d(TAG, "onEventMainThread - OAuthResult isSuccess=" + event.success)

        dismissProgressDialog()

        val operation = GeneralPrefs.getOeServerOperation(this)
        val exception = event.error
        if (exception != null) {
            Log.d(TAG, "handle login/register error")

            // With no network response the code becomes Integer.MIN_VALUE. That value matches
            // neither 400 nor 401, so it falls through to the generic dialog.
            val statusCode = exception.networkResponse?.statusCode ?: run {
                Log.e(TAG, "network response is null!")
                Integer.MIN_VALUE
            }
            // The third element of the parsed error is taken as the title.
            val errorTitle = OAuthApiUtils.parseError(exception)[2]
            if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                // The invalid-password text is the default for every 400. The captcha case keeps
                // it and starts the captcha step, and only disabled_account swaps it.
                var errorMessage: String? = getString(R.string.web_error_login_invalid_password)
                when {
                    errorTitle.equals("required_captcha", true) -> {
                        Log.d(TAG, "captcha handling")
                        oauthController.captcha(applicationContext, clientCaptchaToken)
                    }
                    errorTitle.equals("disabled_account", true) -> errorMessage = getString(R.string.web_error_disabled_account)
                }
                showError(errorMessage)
                // The posted event carries the status, the parsed title and the message that was
                // displayed.
                EventBus.getDefault().post(OAuthCompleted(authType, operation == LOGIN_OP, statusCode, errorTitle, errorMessage))
            } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                val otpErrorTitles = arrayOf("invalid_otp", "expired_otp")
                // The branch result becomes the description posted below; the OTP case yields null
                // because no message is displayed.
                val errorDescription: String? = if (otpErrorTitles.any { errorTitle.equals(it, true) }) {
                    Log.e(TAG, "invalid OTP, error title: $errorTitle")
                    val phoneEnding = getPhoneNumber(exception)
                    Log.i(TAG, "parsed OTP phone number is ending with: $phoneEnding")

                    // Re-arms result handling so the coming OTP result is processed, and drops any
                    // stored trusted token for this email before the OTP screen opens.
                    activityResultHandled = false
                    clearTrustedToken()
                    // The OTP screen receives the credentials and any social token so it can
                    // repeat the request together with the code.
                    SsoOtpActivity.newInstanceForResult(this, OTP_REQUEST_CODE, errorTitle, phoneEnding, userEmail, userPassword, facebookToken, googleToken, shouldDisplayTrustedDeviceOption())
                    facebookToken = ""
                    googleToken = ""
                    null
                } else if (errorTitle.equals("retries_exceeded", true)) {
                    Log.e(TAG, "too many attempts, try again later")
                    // Passing the title makes getOtherAuthError pick the too-many-tries message.
                    val errorPair = getOtherAuthError(statusCode, errorTitle)
                    showErrorDialog(errorPair.first, errorPair.second)
                    errorPair.second
                } else if (errorTitle.equals("invalid_credentials", true)) {
                    Log.d(TAG, "invalid credentials")
                    val errorMessage = getString(R.string.web_error_login_invalid_password)
                    showError(errorMessage)
                    errorMessage
                } else {
                    val errorPair = getOtherAuthError(statusCode)
                    showErrorDialog(errorPair.first, errorPair.second)
                    errorPair.second
                }

                EventBus.getDefault().post(OAuthCompleted(authType, operation == LOGIN_OP, statusCode, errorTitle, errorDescription))
            } else {
                // Any status other than 400 or 401 shows a dialog with the generic title and
                // message for the current operation.
                showErrorDialog(statusCode)
            }
        } else {
            // Success posts only the method and the login flag.
            EventBus.getDefault().post(OAuthCompleted(authType, operation == LOGIN_OP))
        }
    }

    private fun clearTrustedToken() {
        // Only a non-empty token stored for the current email is overwritten, and it is
        // overwritten with an empty string.
        onTrustedTokenRetrieved().takeIf { it.isNotEmpty() }?.let {
            onTrustedTokenReceived("")
        }
    }

    /**
     * Open so subclasses can map further registration error codes. Codes not listed here fall back
     * to the generic dialog.
     */
    open fun onEventMainThread(event: OAuthCreateUserError) {
        Log.d(TAG, "onEventMainThread - OAuthCreateUserError errorCode=" + event.errorCode)

        dismissProgressDialog()

        when (event.errorCode) {
            SsoOtpActivity.CREATE_USER_ALREADY_EXIST_ERROR_CODE -> {
                Log.e(TAG, "User already exist.")
                val errorMessage = getString(R.string.web_error_existing_account)
                showError(errorMessage)
            }
            SsoOtpActivity.CREATE_USER_PASSWORD_COMPLEXITY_IS_LOW -> {
                Log.e(TAG, "password complexity too low")
                val errorMessage = getString(R.string.backend_password_complexity_too_low)
                showError(errorMessage)
            }
            else -> showErrorDialog(event.errorCode)
        }
    }

    fun onEventMainThread(event: OAuthCaptchaError) {
        Log.d(TAG, "onEventMainThread - OAuthCaptchaError errorCode=" + event.errorCode)
        dismissProgressDialog()
        showErrorDialog(event.errorCode)
    }

    private fun getPhoneNumber(error: VolleyError): String {
        // A missing number becomes an empty string, which is what is passed to the OTP screen.
        return OAuthApiUtils.parseOptNumber(error) ?: ""
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(TAG, "onActivityResult requestCode: $requestCode, resultCode: $resultCode")

        when {
            // Social results are acted on only when data is present, the result is OK and the same
            // request has not already been handled. A canceled result does nothing here, and
            // onResume then dismisses the dialog.
            requestCode == FACEBOOK_AUTHENTICATION_CODE && data != null ->
                if (resultCode == Activity.RESULT_OK && !activityResultHandled) {
                    activityResultHandled = true
                    val operation = GeneralPrefs.getOeServerOperation(this)
                    showProgressDialog(getString(if (operation == LOGIN_OP) R.string.LoginToApplicationServer else R.string.RegisteringToApplicationServer))
                    // Keeps the new dialog open through the onResume that follows this callback.
                    persistProgressIndicator = true

                    // getStringExtra returns null for a missing extra, and Kotlin's toString turns
                    // that into the text "null".
                    facebookToken = data.getStringExtra(FacebookConnectActivity.FACEBOOK_TOKEN_EXTRA).toString()
                    userEmail = data.getStringExtra(FacebookConnectActivity.FACEBOOK_EMAIL_EXTRA).toString()

                    Log.d(TAG, "login with FB finished, continue processing login at backend")
                    // The social token is exchanged at the backend; the outcome arrives later as
                    // an OAuthResult event.
                    oauthController.loginWithGoogleOrFacebook(facebookToken, OauthParams.FB_GRANT_TYPE, DeviceInfo.isTablet(this), this)
                }

            requestCode == GOOGLE_AUTHENTICATION_CODE && data != null ->
                if (resultCode == Activity.RESULT_OK && !activityResultHandled) {
                    activityResultHandled = true
                    val operation = GeneralPrefs.getOeServerOperation(this)
                    showProgressDialog(getString(if (operation == LOGIN_OP) R.string.LoginToApplicationServer else R.string.RegisteringToApplicationServer))
                    persistProgressIndicator = true

                    googleToken = data.getStringExtra(GoogleConnectActivity.GOOGLE_TOKEN_EXTRA).toString()
                    userEmail = data.getStringExtra(GoogleConnectActivity.GOOGLE_EMAIL_EXTRA).toString()

                    Log.d(TAG, "login with GOOGLE finished, continue processing login at backend")
                    oauthController.loginWithGoogleOrFacebook(googleToken, OauthParams.GOOGLE_GRANT_TYPE, DeviceInfo.isTablet(this), this)
                }

            // The OTP result is processed once and only if OK. A missing result code defaults to
            // AUTH_OK, while null data leaves errorCode null, which reaches the generic-dialog
            // branch below.
            requestCode == OTP_REQUEST_CODE && resultCode == Activity.RESULT_OK && !activityResultHandled -> {
                activityResultHandled = true
                val errorCode = data?.getIntExtra(SsoOtpActivity.EXTRA_RETURNED_CODE, SsoOtpActivity.AUTH_OK)

                when {
                    errorCode == SsoOtpActivity.AUTH_OK -> Log.i(TAG, "oauth ok.")
                    errorCode == SsoOtpActivity.CREATE_USER_ALREADY_EXIST_ERROR_CODE -> {
                        Log.e(TAG, "User already exist.")
                        val errorMessage = getString(R.string.web_error_existing_account)
                        showError(errorMessage)
                    }
                    errorCode == SsoOtpActivity.CREATE_USER_UNKNOWN_ERROR -> {
                        Log.e(TAG, "Create user unknown error.")
                        showErrorDialog(ResponseErrorCode.getUnknownBackendError().first)
                    }
                    errorCode == SsoOtpActivity.INVALID_CREDENTIALS -> {
                        Log.e(TAG, "invalidCredentials")
                        val errorMessage = getString(R.string.web_error_login_invalid_password)
                        showError(errorMessage)
                    }
                    errorCode == SsoOtpActivity.UNKNOWN_ERROR -> {
                        Log.e(TAG, "Unknown error.")
                        showErrorDialog(ResponseErrorCode.getUnknownBackendError().first)
                    }
                    // Any code not listed above, other than AUTH_ERROR_CODE, gets the generic
                    // unknown-backend dialog.
                    errorCode != SsoOtpActivity.AUTH_ERROR_CODE -> showErrorDialog(ResponseErrorCode.getUnknownBackendError().first)
                    else -> {
                        Log.e(TAG, "### OAuth Error ###")
                        // Reaching this branch means errorCode equaled AUTH_ERROR_CODE, which
                        // needs non-null data, so the assertion holds.
                        val statusCode = data!!.getIntExtra(SsoOtpActivity.EXTRA_ERROR_STATUS_CODE, -1)
                        val errorTitle = data.getStringExtra(SsoOtpActivity.EXTRA_ERROR_TITLE)
                        // Only 400 statuses are mapped further: invalid_credentials shows inline
                        // text, required_captcha starts the captcha step, and any other 400 title
                        // shows nothing.
                        if (statusCode != HttpURLConnection.HTTP_BAD_REQUEST) {
                            showErrorDialog(ResponseErrorCode.getUnknownBackendError().first)
                        } else if (errorTitle.equals("invalid_credentials", true)) {
                            val errorMessage = getString(R.string.web_error_login_invalid_password)
                            showError(errorMessage)
                        } else if (errorTitle.equals("required_captcha", true)) {
                            Log.d(TAG, "captcha handling")
                            oauthController.captcha(applicationContext, clientCaptchaToken)
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the message to both pages so it is visible whichever tab is open, and marks that an
     * error was shown.
     */
    private fun showError(message: String?) {
        findViewById<TextView>(R.id.loginError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.loginError).text = message
        findViewById<TextView>(R.id.registerError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.registerError).text = message
        errorBefore = true
    }

    /**
     * Guards against handling the same activity result twice. It is set false just before each
     * external screen is launched and true once that result is consumed.
     */
    private var activityResultHandled: Boolean = false

    private fun showNoNetworkDialogIfNoConnectivity(): Boolean {
        // Returns true when it has shown the no-network dialog, so callers stop.
        return if (!NetworkConnectionManager.hasNetworkConnectivity(this)) {
            DialogUtils.showNoNetworkDialog(this)
            true
        } else {
            false
        }
    }

    protected fun performAuthentication(authenticationType: String?, isLogin: Boolean) {
        // Hides the soft keyboard only if a focused window exists and the IME is currently
        // accepting text.
        val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val windowToken = currentFocus?.windowToken
        if (windowToken != null && inputMethodManager.isAcceptingText) {
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }

        findViewById<TextView>(R.id.loginError).visibility = View.GONE
        findViewById<TextView>(R.id.registerError).visibility = View.GONE

        // Offline, the no-network text goes only to the page that matches the action, and no state
        // or preference is changed.
        if (!NetworkConnectionManager.hasNetworkConnectivity(this)) {
            if (isLogin) {
                findViewById<TextView>(R.id.loginError).text = getString(R.string.refresh_no_network)
                findViewById<TextView>(R.id.loginError).visibility = View.VISIBLE
            } else {
                findViewById<TextView>(R.id.registerError).text = getString(R.string.refresh_no_network)
                findViewById<TextView>(R.id.registerError).visibility = View.VISIBLE
            }
            Log.d(TAG, "performAuthentication failed: no network connection")
            return
        }

        Log.d(TAG, "performAuthentication, isLogin=$isLogin")

        // Stored before the null check so onInitSuccess and onSaveInstanceState see the requested
        // method.
        this.authType = authenticationType
        if (authenticationType == null) return
        clientCallback?.onPerformAuthClick(authenticationType, isLogin)

        // Persisting the operation lets onInitSuccess, the event handlers and getOtherAuthError
        // recover login versus register later.
        GeneralPrefs.setOeServerOperation(this, if (isLogin) LOGIN_OP else REGISTER_OP)

        val message = getString(if (isLogin) R.string.LoginToApplicationServer else R.string.RegisteringToApplicationServer)
        showProgressDialog(message)

        // The token need to be fetch from the Server.
        // The token will be received on @onInitSuccess() if successful
        if (dataHolder.anonymousAccessToken.isEmpty()) {
            Log.e(TAG, "no anonymous token, native init")
            // The activity passes itself as listener, so completion arrives in onInitSuccess or
            // onInitError. The return stops this pass until then.
            OAuthApiUtils.initClientOauth(this, isUserAlreadyRegistered, GeneralPrefs.getOauthSecret(this), clientId, partner, appAcronym, dataHolder, oauthInitListener = this)
            return
        }

        //anonymous token available, continue with the selected authentication type
        when {
            authenticationType == AuthMethod.FACEBOOK.method -> {
                // Re-arms result handling before the Facebook screen is opened so its single
                // result is processed.
                activityResultHandled = false
                FacebookConnectActivity.newInstanceForResult(this, FACEBOOK_AUTHENTICATION_CODE)
            }
            authenticationType == AuthMethod.GOOGLE.method -> {
                activityResultHandled = false
                GoogleConnectActivity.newInstanceForResult(this, googleClientId, GOOGLE_AUTHENTICATION_CODE)
            }
            // Email login goes to the controller with the stored credentials; registration first
            // builds an anonymous User and sets its first name to the full name.
            authenticationType == AuthMethod.EMAIL.method -> if (isLogin) {
                Log.d(TAG, "Login with email=$userEmail")
                oauthController.login(userEmail, userPassword, DeviceInfo.isTablet(this), this)
            } else {
                Log.d(TAG, "Register with fullName=$userFullName email=$userEmail")
                val user: User = OAuthApiUtils.initAnonymousUser(this)
                user.firstName = userFullName
                oauthController.register(userEmail, userPassword, user, DeviceInfo.isTablet(this))
            }
        }
    }

    /**
     * Open password recovery screen in browser.
     */
    protected fun startPasswordRecovery() {
        // Unlike the EULA link, this opens without a connectivity check, and the client is
        // notified whether or not a browser was found.
        val url = UrlFormatter.formatWithLanguageCode(this, Backend.LICENSE_URL, getString(R.string.URLPathRecover))
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        if (!ActivityUtility.startActivity(this, intent)) {
            Toast.makeText(this, R.string.no_browser_installed, Toast.LENGTH_LONG).show()
        }
        clientCallback?.onForgotPasswordClick(errorBefore)
    }

    /**
     * Method called if oauth init is successful.
     */
    override fun onInitSuccess() {
        Log.d(TAG, "onInitSuccess")
        // The dialog is closed here, and the re-entered performAuthentication shows it again with
        // the matching message.
        dismissProgressDialog()

        EventBus.getDefault().post(OAuthFlowInitialized(true))
        Log.d(TAG, "continue auth flow")
        val operation = GeneralPrefs.getOeServerOperation(this)
        // Resumes with the saved method and operation. Once the holder has an anonymous token,
        // this pass goes past the init step.
        performAuthentication(authType, operation == LOGIN_OP)
    }

    /**
     * OauthInitListener implementation.
     * Method called if oauth init is unsuccessful.
     */
    override fun onInitError(error: VolleyError?) {
        // An init failure shows a short toast and closes the activity.
        Log.e(TAG, "onInitError")
        dismissProgressDialog()
        Toast.makeText(this, getString(R.string.web_error_unknown_error), Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * The overload with an error type delegates to the single-argument handler, so both paths
     * behave the same.
     */
    override fun onInitError(error: VolleyError, type: String) {
        Log.e(TAG, "onInitError")
        onInitError(error)
    }

    /**
     * The code only routes here; the title and message come from getOtherAuthError without looking
     * at the code.
     */
    private fun showErrorDialog(errorCode: Int) {
        val errorPair = getOtherAuthError(errorCode)
        showErrorDialog(errorPair.first, errorPair.second)
    }

    /**
     * The dialog is added as an untagged fragment and committed at once.
     */
    private fun showErrorDialog(errorTitle: String, errorMessage: String) {
        // Create the adviser dialog
        val dialog = BrariliaDialog.Builder(this)
            .setTitle(errorTitle)
            .setDesc(errorMessage)
            .create()

        // Add the dialog to the fragment manager
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.add(dialog, null)
        fragmentTransaction.commit()
    }

    /**
     * Composes the title and message displayed when an oauth error was triggered.
     * `errorTitle` parameter is used to provide a specific error message for a particular error title.
     * Currently the only expected error title is `retries_exceeded`.
     */
    private fun getOtherAuthError(errorCode: Int, errorTitle: String? = null): Pair<String, String> {
        // Title depends on the stored operation. For example, a login with title
        // "retries_exceeded" gives application_login_failed plus login_to_many_tries, while any
        // other title keeps the unknown-backend message.
        val titleId = if (GeneralPrefs.getOeServerOperation(this) == LOGIN_OP) R.string.application_login_failed else R.string.ApplicationRegistrationFailure
        var messageId: Int = ResponseErrorCode.getUnknownBackendError().second

        if (errorTitle != null && errorTitle.equals("retries_exceeded", true)) {
            messageId = R.string.login_to_many_tries
        }

        return Pair(getString(titleId), getString(messageId))
    }

    fun showProgressDialog(message: String) {
        // Both helpers do nothing once the activity is finishing or destroyed, so the dialog is
        // never shown or dismissed on a dead window.
        if (isEnding()) return
        progressDialog.setMessage(message)
        progressDialog.show()
    }

    fun dismissProgressDialog() {
        if (isEnding()) return
        // Dismissing clears the persist flag, so the next onResume behaves normally.
        persistProgressIndicator = false
        progressDialog.dismiss()
    }

    private fun isEnding(): Boolean {
        return isFinishing || isDestroyed
    }

    override fun onTrustedTokenReceived(token: String) {
        // Tokens are stored in preferences keyed by the current email, so userEmail must be set
        // before either method is called.
        PersistenceSharedPreferencesUtil.putString(this.applicationContext, userEmail, token)
    }

    override fun onTrustedTokenRetrieved(): String {
        return PersistenceSharedPreferencesUtil.getString(this.applicationContext, userEmail)
    }

    /**
     * Subclasses return true to let the OTP screen offer trusting this device.
     */
    open fun shouldDisplayTrustedDeviceOption(): Boolean {
        return false
    }

    /**
     * Lets SsoOtpActivity reach the subclass's data holder through the callback registered in
     * onCreate.
     */
    override val clientDataHolder: OAuthDataHolder
        get() = dataHolder

    /**
     * Optional; every call on the callback is null-safe, so the flow runs unchanged without one.
     */
    fun setClientCallback(callback: OAuthFlowCallback) {
        this.clientCallback = callback
    }

    /**
     * Notifications about user actions: tab switches, auth button presses and password recovery,
     * the last with whether an error had been shown before.
     */
    interface OAuthFlowCallback {
        fun onForgotPasswordClick(errorBefore: Boolean)
        fun onRegisterTabClick()
        fun onLoginTabClick()
        fun onPerformAuthClick(authType: String, isLogin: Boolean)
    }
}
