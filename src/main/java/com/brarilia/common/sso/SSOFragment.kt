/*
 * Runs the sign-in screen for email, Google and Facebook accounts, covering registration, login
 * and a one-time-code (OTP) step, and passes each attempt to Authenticator before reporting the
 * outcome to the host activity through SSOContract. A ViewFlipper switches between the register,
 * login and OTP screens, and most button handlers run through executeBeforeAction, which hides the
 * keyboard, clears errors and checks connectivity first. Shared fields (userEmail, userPassword,
 * token, authMethod) keep the last attempt's inputs, so OTP submission, resend and captcha retry
 * can repeat the same call. The host must implement SSOContract, and Google and Facebook results
 * come back through onActivityResult. A trusted-device token returned on success is stored in
 * private SharedPreferences and sent with later attempts.
 */
package com.brarilia.common.sso

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.util.Patterns
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.OnClickListener
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.annotation.DimenRes
import androidx.fragment.app.Fragment

import com.brarilia.common.R
import com.brarilia.common.backend.Backend
import com.brarilia.common.ui.dialogs.BrariliaDialog
import com.brarilia.common.utils.ActivityUtility
import com.brarilia.common.utils.NetworkConnectionManager
import com.brarilia.common.utils.UrlFormatter
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.safetynet.SafetyNet

import java.util.Locale

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * The lateinit fields are filled in lifecycle order: trustedTokenStorage in onCreateView,
 * facebookCallbackManager in onViewCreated, and ssoContract and config in onActivityCreated.
 * Reading any of them earlier throws UninitializedPropertyAccessException.
 */
class SSOFragment : Fragment() {

    companion object {
        val TAG: String = SSOActivity::class.java.simpleName
        /**
         * These are requested in startFacebookSignIn, and the granted token must contain both of
         * them before the fragment uses it.
         */
        val FB_REQUIRED_PERMISSIONS =
            listOf(
                "public_profile",
                "email",
            )

        /**
         * Tells the Google sign-in result apart from other results in onActivityResult.
         */
        const val GOOGLE_REQUEST_CODE: Int = 6

        /**
         * These are child indexes passed to viewFlipper.displayedChild, so they must follow the
         * order of the flipper's children in activity_sso.
         */
        const val REGISTER_SCREEN: Int = 0
        const val LOGIN_SCREEN: Int = 1
        const val OTP_SCREEN: Int = 2

        /**
         * This name serves as both the SharedPreferences file name and the key of the single token
         * entry inside it.
         */
        const val TRUSTED_TOKEN_PREFS: String = "trusted_token"

        @JvmStatic
        fun newInstance() = SSOFragment()
    }

    /**
     * Supplied by the activity through getConfig(). A null googleClientId hides the register and
     * login Google buttons, and a null captchaToken means a captcha request is only logged.
     */
    data class Config(
        val appIcon: Drawable? = null,
        val description: String? = null,
        val googleClientId: String? = null,
        val captchaToken: String? = null,
        val alreadyRegistered: Boolean = false,
        val displayTrustedDeviceOption: Boolean = false,
        val trustedDeviceToken: String? = null,
    )

    /**
     * Set by the tab clicks. It picks the title of the too-many-tries dialog in
     * handleAuthenticationError.
     */
    enum class AuthType {
        LOGIN, REGISTER
    }

    /**
     * Holds the provider of the last attempt. The OTP continue button, the resend link and the
     * captcha retry use it to call the matching perform function again.
     */
    enum class AuthMethod(
        val method: String,
    ) {
        EMAIL("email"),
        GOOGLE("google"),
        FACEBOOK("facebook")
    }

    /**
     * Results come back through callbacks. handleAuthenticationError and dismissProgressDialog
     * post their view work with runOnUiThread, so they work from whichever thread the callback
     * uses.
     */
    val authenticator = Authenticator()

    private lateinit var ssoContract: SSOContract
    private lateinit var trustedTokenStorage: SharedPreferences
    private lateinit var facebookCallbackManager: CallbackManager

    /**
     * Holds the raw text of the OTP field from the last Continue tap. It can be an empty string,
     * which the continue handler rejects.
     */
    internal var otpCode: String? = null

    /**
     * These are filled by validateLoginFields or validateRegisterFields and are not cleared.
     * performLogin reads them again when an OTP code, resend or captcha token arrives after the
     * first attempt.
     */
    internal var userEmail = ""
    internal var userPassword = ""
    internal var userFullName = ""
    private lateinit var config: Config

    /**
     * Holds the access token from whichever of Google or Facebook signed in last.
     * performGoogleAuth and performFacebookAuth send it as is, so a repeat call reuses the same
     * token.
     */
    internal var token = ""

    var authType = AuthType.LOGIN
    var authMethod = AuthMethod.EMAIL

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Created here because requireContext works once the fragment is attached. Every perform
        // function reads this storage.
        trustedTokenStorage = requireContext().getSharedPreferences(TRUSTED_TOKEN_PREFS, Context.MODE_PRIVATE)

        return inflater.inflate(R.layout.activity_sso, container, false)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Must exist before any Facebook login starts. startFacebookSignIn registers its callback
        // on this manager, and onActivityResult feeds results into it.
        facebookCallbackManager = CallbackManager.Factory.create()

        requireView().apply {
            // The language code (for example "en") is passed as the format argument of the notice
            // string. LinkMovementMethod makes the resulting HTML links tappable.
            registerTermsAndConditions.text =
                Html.fromHtml(
                    getString(
                        R.string.gdpr_new_notice,
                        Locale.getDefault().language,
                    ),
                )
            registerTermsAndConditions.movementMethod = LinkMovementMethod.getInstance()

            loginTermsAndConditions.text =
                Html.fromHtml(
                    getString(
                        R.string.gdpr_new_notice,
                        Locale.getDefault().language,
                    ),
                )
            loginTermsAndConditions.movementMethod = LinkMovementMethod.getInstance()

            // Copies the email field's typeface so the password and email fields render in the
            // same font.
            registerPasswordField.typeface = registerEmailField.typeface
            loginPasswordField.typeface = loginEmailField.typeface

            // Handlers must be wired before the performClick below, otherwise that click would do
            // nothing.
            setupActions()

            // Runs loginTabClick, so the login screen is shown first and authType starts as LOGIN.
            loginTab.performClick()
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The host activity must implement SSOContract. The config and all success and failure
        // reports go through it.
        if (activity !is SSOContract) {
            throw IllegalStateException(
                "the activity ${activity?.localClassName}" +
                    " does not implement required interface('SSOContract')",
            )
        } else {
            ssoContract = activity as SSOContract
            // Config is read once here. validateWithCaptcha and startGoogleSignIn read it later,
            // so changes the host makes afterwards are not picked up.
            config = ssoContract.getConfig()

            if (config.appIcon != null) {
                requireView().productIcon.setImageDrawable(config.appIcon)
            }

            if (config.description != null) {
                requireView().contextDesc.text = config.description
                requireView().contextDesc.visibility = VISIBLE
            }

            // Without a client id, both Google buttons are hidden, and startGoogleSignIn also
            // returns before building options.
            if (config.googleClientId == null) {
                requireView().registerGoogleAction.visibility = GONE
                requireView().loginGoogleLogin.visibility = GONE
            }
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        // Every result is handed to the Facebook manager first, whatever its request code. That
        // manager dispatches to the callback registered in startFacebookSignIn.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data)

        data?.let {
            if (requestCode == GOOGLE_REQUEST_CODE) {
                // A non-OK result, such as the user backing out of the Google picker, hides the
                // loading overlay shown by startGoogleSignIn.
                if (resultCode == Activity.RESULT_OK) {
                    val googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data)
                    try {
                        // getResult throws ApiException when sign-in failed. A null account skips
                        // the apply block, and the overlay stays as it is.
                        googleSignInAccountTask.getResult(ApiException::class.java)?.apply {
                            handleGoogleSignInResult(this)
                        }
                    } catch (ex: ApiException) {
                        Log.w(TAG, "google sign in failed", ex)
                        dismissProgressDialog()
                    }
                } else {
                    dismissProgressDialog()
                }
            }
        }

        Log.d(TAG, "onActivityResult requestCode: $requestCode, resultCode: $resultCode")

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The host calls this from its own back handling. Returning true means the press was consumed
     * by leaving the OTP screen for login with the tabs shown again. false lets the host do its
     * default back action.
     */
    fun onBackPressed(): Boolean =
        if (requireView().viewFlipper.displayedChild == OTP_SCREEN) {
            requireView().tabsLayout.visibility = View.VISIBLE
            requireView().viewFlipper.displayedChild = LOGIN_SCREEN

            true
        } else {
            false
        }

    /**
     * Function used to show a title near (end) the icon
     *
     * @param title - the title to be shown (ex: BrariliaBooster)
     */
    fun setTitle(
        title: String,
        color: Int?,
        @DimenRes size: Int? = null,
    ) {
        requireView().productTitle.text = title

        if (color != null) {
            requireView().productTitle.setTextColor(color)
        }

        if (size != null) {
            // getDimension already returns pixels for the dimen resource, so the size is applied
            // in COMPLEX_UNIT_PX to avoid scaling it a second time.
            requireView().productTitle.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                this.resources.getDimension(size),
            )
        }
    }

    /**
     * Shows customIcon with the drawable. A null onClick passes null to setOnClickListener, which
     * removes any listener set by an earlier call.
     */
    fun setCustomIcon(
        drawable: Drawable,
        onClick: ((View) -> Unit)? = null,
    ) {
        with(requireView().customIcon) {
            setImageDrawable(drawable)
            visibility = VISIBLE
            setOnClickListener(onClick?.let { OnClickListener(onClick) })
        }
    }

    /**
     * Hides the product icon, including one set from Config.appIcon in onActivityCreated.
     */
    fun hideIcon() {
        requireView().productIcon.visibility = View.GONE
    }

    /**
     * Called once from onViewCreated. Each handler reads views through requireView at click time,
     * not at setup time.
     */
    private fun setupActions() {
        requireView().registerTab.setOnClickListener { registerTabClick() }
        requireView().loginTab.setOnClickListener { loginTabClick() }

        // The same handler serves the Google buttons on both the register and login screens. The
        // Facebook handler below works the same way.
        val googleActionHandler: (View) -> Unit = { executeBeforeAction { startGoogleSignIn() } }

        requireView().registerGoogleAction.setOnClickListener(googleActionHandler)
        requireView().loginGoogleLogin.setOnClickListener(googleActionHandler)

        val facebookActionHandler: (View) -> Unit = { executeBeforeAction { startFacebookSignIn() } }

        requireView().registerFacebookAction.setOnClickListener(facebookActionHandler)
        requireView().loginFacebookAction.setOnClickListener(facebookActionHandler)

        // Validation also stores userEmail and userPassword, which performLogin then sends.
        // Invalid fields show their errors and no request is made.
        requireView().loginAction.setOnClickListener {
            executeBeforeAction {
                if (validateLoginFields()) {
                    performLogin()
                }
            }
        }

        requireView().registerAction.setOnClickListener {
            executeBeforeAction {
                if (validateRegisterFields()) {
                    // Success hands the user to the host. Errors go through
                    // handleAuthenticationError, and the overlay is dismissed in both cases.
                    authenticator.performEmailRegister(userFullName, userEmail, userPassword) { result ->
                        when (result) {
                            is AuthenticatorResult.Success -> {
                                ssoContract.afterAuthenticationSuccessful(result.user)
                            }
                            is AuthenticatorResult.Error -> {
                                handleAuthenticationError(result)
                            }
                        }

                        dismissProgressDialog()
                    }
                }
            }
        }

        // The empty-code check runs before executeBeforeAction, so an empty field shows its error
        // without any connectivity check or request.
        requireView().continueAction.setOnClickListener {
            hideKeyboard()

            otpCode = requireView().editOtpCode.text.toString()

            val codeAdded = otpCode?.isEmpty() == false

            // The empty-code text is set before toggleError, because otpError may still hold a
            // server message from showError. toggleError then shows it for an empty code or hides
            // it otherwise.
            requireView().otpError.text = getString(R.string.txt_otp_error_empty_code)
            toggleError(requireView().editOtpCode, requireView().otpError, codeAdded)

            if (!codeAdded) {
                return@setOnClickListener
            }

            // Repeats the call of the provider that asked for the code. It reuses the stored
            // email, password or token and adds the entered otpCode.
            executeBeforeAction {
                when (authMethod) {
                    AuthMethod.EMAIL -> {
                        performLogin(otpCode = otpCode)
                    }
                    AuthMethod.GOOGLE -> {
                        performGoogleAuth(otpCode = otpCode)
                    }
                    AuthMethod.FACEBOOK -> {
                        performFacebookAuth(otpCode = otpCode)
                    }
                }
            }
        }

        // Opens the recovery page in a browser. It also passes through the connectivity check.
        requireView().forgotPasswordAction.setOnClickListener { executeBeforeAction { startPasswordRecovery() } }

        // Pressing Done on the keyboard goes through the button's own click path, including
        // validation. The register password and OTP fields below do the same.
        requireView().loginPasswordField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireView().loginAction.performClick()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        requireView().registerPasswordField.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireView().registerAction.performClick()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        requireView().editOtpCode.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                requireView().continueAction.performClick()
                return@setOnEditorActionListener true
            }

            return@setOnEditorActionListener false
        }

        // The link is underlined through paint flags. A tap repeats the last method's attempt with
        // no OTP code, using the stored inputs.
        requireView().resendCode.apply {
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                executeBeforeAction {
                    when (authMethod) {
                        AuthMethod.EMAIL -> {
                            performLogin()
                        }
                        AuthMethod.GOOGLE -> {
                            performGoogleAuth()
                        }
                        AuthMethod.FACEBOOK -> {
                            performFacebookAuth()
                        }
                    }
                }
            }
        }

    }

    /**
     * The trusted-device choice comes from the stored token when one exists, otherwise from the
     * checkbox. With a stored token "abc", trustDevice is true and "abc" is sent. With null or "",
     * the checkbox value is sent with that same value.
     */
    private fun performLogin(
        captcha: String? = null,
        otpCode: String? = null,
    ) {
        authMethod = AuthMethod.EMAIL

        showProgressDialog(getString(R.string.LoginToApplicationServer))

        val trustedDeviceToken = trustedTokenStorage.getString(TRUSTED_TOKEN_PREFS, null)
        val trustDevice = if (trustedDeviceToken.isNullOrEmpty()) {
            requireView().checkboxTrustDevice.isChecked
        } else {
            true
        }

        authenticator.performEmailLogin(
            userEmail,
            userPassword,
            captcha,
            otpCode,
            trustDevice,
            trustedDeviceToken,
        ) { result ->
            when (result) {
                is AuthenticatorResult.Success -> {
                    // A token in the success result replaces the stored one. When the result has
                    // none, the previous entry is kept.
                    result.trustedToken?.let { trustedTokenStorage.edit().putString(TRUSTED_TOKEN_PREFS, it).apply() }

                    ssoContract.afterAuthenticationSuccessful(result.user)
                }
                is AuthenticatorResult.Error -> {
                    handleAuthenticationError(result)
                }
            }

            dismissProgressDialog()
        }
    }

    /**
     * Clears errors on every screen, shows the tabs again, marks the login tab as selected and
     * flips to the login screen.
     */
    private fun loginTabClick() {
        clearErrors()

        requireView().tabsLayout.visibility = View.VISIBLE
        requireView().registerTab.isSelected = false
        requireView().loginTab.isSelected = true

        requireView().viewFlipper.displayedChild = LOGIN_SCREEN

        authType = AuthType.LOGIN
    }

    private fun registerTabClick() {
        clearErrors()

        requireView().tabsLayout.visibility = View.VISIBLE
        requireView().registerTab.isSelected = true
        requireView().loginTab.isSelected = false

        requireView().viewFlipper.displayedChild = REGISTER_SCREEN

        authType = AuthType.REGISTER
    }

    internal fun validateLoginFields(): Boolean {
        userEmail = requireView().loginEmailField.text.toString()
        val emailAdded = userEmail.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()
        toggleError(requireView().loginEmailField, requireView().loginEmailError, emailAdded)

        userPassword = requireView().loginPasswordField.text.toString()
        val passwordAdded = userPassword.isNotEmpty() && userPassword.length >= 5
        toggleError(requireView().loginPasswordField, requireView().loginPasswordError, passwordAdded)

        return emailAdded && passwordAdded
    }

    /**
     * Like validateLoginFields, with a non-empty full name added. The three results are combined
     * only after every field has been checked and marked.
     */
    internal fun validateRegisterFields(): Boolean {
        userFullName = requireView().registerFullNameField.text.toString()
        val fullNameAdded = userFullName.isNotEmpty()
        toggleError(requireView().registerFullNameField, requireView().registerFullNameError, fullNameAdded)

        userEmail = requireView().registerEmailField.text.toString()
        val emailAdded = userEmail.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()
        toggleError(requireView().registerEmailField, requireView().registerEmailError, emailAdded)

        userPassword = requireView().registerPasswordField.text.toString()
        val passwordAdded = userPassword.isNotEmpty() && userPassword.length >= 5
        toggleError(requireView().registerPasswordField, requireView().registerPasswordError, passwordAdded)

        return fullNameAdded && emailAdded && passwordAdded
    }

    /**
     * An invalid field gets the selected state and its error view is shown. A valid one is
     * unselected and its error is hidden.
     */
    private fun toggleError(
        field: View,
        error: View,
        isValid: Boolean,
    ) {
        field.isSelected = !isValid
        error.visibility = if (isValid) GONE else VISIBLE
    }

    /**
     * Resets every error view and selected state on all three screens, whichever one is displayed.
     */
    private fun clearErrors() {
        requireView().loginError.visibility = GONE
        requireView().loginEmailError.visibility = GONE
        requireView().loginPasswordError.visibility = GONE
        requireView().loginEmailField.isSelected = false
        requireView().loginPasswordField.isSelected = false

        requireView().registerError.visibility = GONE
        requireView().registerFullNameError.visibility = GONE
        requireView().registerEmailError.visibility = GONE
        requireView().registerPasswordError.visibility = GONE
        requireView().registerFullNameField.isSelected = false
        requireView().registerEmailField.isSelected = false
        requireView().registerPasswordField.isSelected = false

        requireView().editOtpCode.isSelected = false
        requireView().otpError.visibility = GONE
    }

    /**
     * The host is told about the failure before any UI change. Codes are then checked in order:
     * captcha, disabled account, invalid credentials, the 2FA headers, and the remaining codes.
     * Example: header 2FA "required" with a phone header "42" opens the OTP screen showing "42". A
     * "required" header without a phone header falls through to the code checks.
     */
    internal fun handleAuthenticationError(error: AuthenticatorResult.Error) {
        ssoContract.afterAuthenticationFailed(error)

        requireActivity().runOnUiThread {
            if (error.connectError.code == Authenticator.REQUIRED_CAPTCHA) {
                validateWithCaptcha()
            } else if (error.connectError.code == Authenticator.DISABLED_ACCOUNT) {
                showError(getString(R.string.web_error_disabled_account))
            } else if (error.connectError.code == Authenticator.INVALID_CREDENTIALS) {
                showError(getString(R.string.web_error_login_invalid_password))
            } else {
                // The 2FA header value is compared exactly with "required". A missing header gives
                // null, which does not match.
                val otpRequired = error.connectError.extraHeaders[Authenticator.HEADER_2FA] == "required"

                if (otpRequired && error.connectError.extraHeaders.containsKey(Authenticator.HEADER_2FA_PHONE)) {
                    error.connectError
                        .extraHeaders[Authenticator.HEADER_2FA_PHONE]
                        ?.also { phoneEnding ->
                            trustedTokenStorage.edit().putString(TRUSTED_TOKEN_PREFS, "").apply()

                            requireView().textOtpDescription.text = getString(R.string.otpPhoneEnding, phoneEnding)

                            requireView().tabsLayout.visibility = View.GONE
                            // The tabs are hidden so the user can leave the OTP screen only
                            // through Continue or onBackPressed.
                            requireView().viewFlipper.displayedChild = OTP_SCREEN
                        }
                } else if (error.connectError.code == Authenticator.RETRIES_EXCEEDED) {
                    // Shown as a dialog titled for login or registration according to authType,
                    // not in the inline error views.
                    showErrorDialog(
                        getString(
                            if (authType == AuthType.LOGIN) {
                                R.string.application_login_failed
                            } else {
                                R.string.ApplicationRegistrationFailure
                            },
                        ),
                        getString(R.string.login_to_many_tries),
                    )
                } else if (error.connectError.code == Authenticator.INVALID_CREDENTIALS) {
                    showError(getString(R.string.web_error_login_invalid_password))
                } else if (error.connectError.code == Authenticator.INVALID_OTP) {
                    // Empties the OTP field on a wrong code so the next entry starts fresh. The
                    // expired-code branch below does the same.
                    requireView().editOtpCode.setText("")
                    showError(getString(R.string.txt_otp_error_wrong_code))
                } else if (error.connectError.code == Authenticator.EXPIRED_OTP) {
                    requireView().editOtpCode.setText("")
                    showError(getString(R.string.txt_otp_error_expired_code))
                } else if (error.connectError.code == Authenticator.RETRIES_EXCEEDED) {
                    requireView().editOtpCode.setText("")
                    showError(getString(R.string.txt_otp_error_retries_exceeded))
                } else if (error.connectError.code == Authenticator.EMAIL_ALREADY_EXISTS) {
                    showError(getString(R.string.web_error_existing_account))
                } else if (error.connectError.code == Authenticator.PASSWORD_NOT_COMPLEX) {
                    showError(getString(R.string.backend_password_complexity_too_low))
                } else {
                    showError(getString(R.string.backend_unknown_error))
                }
            }
        }
    }

    /**
     * Needs Config.captchaToken. A non-empty response token repeats the last method's call with
     * that captcha. An empty token or a failed check leads to no retry, and only non-ApiException
     * failures are logged.
     */
    private fun validateWithCaptcha() {
        if (config.captchaToken != null) {
            // The listeners are bound to the activity, so the Tasks library drops them when the
            // activity stops.
            SafetyNet.getClient(requireActivity()).verifyWithRecaptcha(config.captchaToken!!)
                .addOnSuccessListener(requireActivity()) { response ->
                    val userResponseToken: String? = response.tokenResult

                    if (userResponseToken != null && userResponseToken.isNotEmpty()) {
                        when (authMethod) {
                            AuthMethod.EMAIL -> {
                                performLogin(captcha = userResponseToken)
                            }
                            AuthMethod.GOOGLE -> {
                                performGoogleAuth(captcha = userResponseToken)
                            }
                            AuthMethod.FACEBOOK -> {
                                performFacebookAuth(captcha = userResponseToken)
                            }
                        }
                    }
                }
                .addOnFailureListener(requireActivity()) { e ->
                    if (e !is ApiException) {
                        Log.e(TAG, "uncommon error in Captcha validation!")
                    }
                }
        } else {
            Log.w(
                TAG,
                "captcha verification triggered but the activity config does not contain client specific captcha token!!",
            )
        }
    }

    /**
     * Asks Google for an ID token and a server auth code for the client id, plus the email. An
     * account already signed in on the device skips the picker, and otherwise the result returns
     * through onActivityResult with GOOGLE_REQUEST_CODE.
     */
    internal fun startGoogleSignIn() {
        showProgressDialog(getString(R.string.connecting_with_google))
        val clientId = config.googleClientId ?: return

        val gso = GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(
                clientId,
            ).requestServerAuthCode(
                clientId,
            ).requestEmail()
            .build()

        val googleClient = GoogleSignIn.getClient(requireActivity(), gso)
        val accountInfo = GoogleSignIn.getLastSignedInAccount(requireContext())
        if (accountInfo != null) {
            handleGoogleSignInResult(accountInfo)
        } else {
            startActivityForResult(googleClient.signInIntent, GOOGLE_REQUEST_CODE)
        }
    }

    /**
     * GoogleAuthUtil.getToken blocks on network work, so it runs in doAsync. The result is used
     * inside uiThread, where a token is stored in token and sent, and a null token shows an error.
     */
    private fun handleGoogleSignInResult(account: GoogleSignInAccount) {
        doAsync {
            val tokenResult: String? =
                GoogleAuthUtil.getToken(
                    requireContext().applicationContext,
                    account.account,
                    "oauth2:profile email",
                )

            uiThread {
                tokenResult?.also {
                    token = it

                    performGoogleAuth()
                } ?: run {
                    showError(getString(R.string.gpc_request_error))
                }
            }
        }
    }

    /**
     * Reads token as set by handleGoogleSignInResult. The trusted-device rules match performLogin,
     * and the loading overlay is dismissed after either outcome.
     */
    private fun performGoogleAuth(
        otpCode: String? = null,
        captcha: String? = null,
    ) {
        authMethod = AuthMethod.GOOGLE

        val trustedDeviceToken = trustedTokenStorage.getString(TRUSTED_TOKEN_PREFS, null)

        val trustDevice = if (trustedDeviceToken.isNullOrEmpty()) {
            requireView().checkboxTrustDevice.isChecked
        } else {
            true
        }

        authenticator.performGoogleAuth(
            googleToken = token,
            captcha = captcha,
            otpCode = otpCode,
            trustedDevice = trustDevice,
            trustedToken = trustedDeviceToken,
        ) { result ->
            when (result) {
                is AuthenticatorResult.Success -> {
                    result.trustedToken?.let { trustedTokenStorage.edit().putString(TRUSTED_TOKEN_PREFS, it).apply() }

                    ssoContract.afterAuthenticationSuccessful(result.user)
                }
                is AuthenticatorResult.Error -> {
                    handleAuthenticationError(result)
                }
            }

            dismissProgressDialog()
        }
    }

    /**
     * Registers the callback on the shared manager each time the button is tapped, then starts the
     * login through this fragment, so the result reaches onActivityResult here.
     */
    internal fun startFacebookSignIn() {
        showProgressDialog(getString(R.string.connecting_with_facebook))

        LoginManager.getInstance().registerCallback(
            facebookCallbackManager,
            object : FacebookCallback<LoginResult> {
                override fun onSuccess(loginResult: LoginResult?) {
                    loginResult?.also {
                        val accessToken = loginResult.accessToken
                        // Only a grant that includes both public_profile and email stores the
                        // token and calls performFacebookAuth. A narrower grant shows nothing
                        // further.
                        if (accessToken.permissions.containsAll(FB_REQUIRED_PERMISSIONS)) {
                            token = accessToken.token
                            performFacebookAuth()
                        }
                    } ?: run {
                        showError(getString(R.string.fbc_request_error))
                    }
                }

                override fun onCancel() {
                    showError(getString(R.string.fbc_request_error))
                }

                override fun onError(exception: FacebookException) {
                    showError(getString(R.string.fbc_request_error))
                }
            },
        )
        LoginManager.getInstance().logInWithReadPermissions(this, FB_REQUIRED_PERMISSIONS)
    }

    /**
     * Same flow as performGoogleAuth, but sends the Facebook access token stored by
     * startFacebookSignIn.
     */
    private fun performFacebookAuth(
        otpCode: String? = null,
        captcha: String? = null,
    ) {
        authMethod = AuthMethod.FACEBOOK

        val trustedDeviceToken = trustedTokenStorage.getString(TRUSTED_TOKEN_PREFS, null)

        val trustDevice = if (trustedDeviceToken.isNullOrEmpty()) {
            requireView().checkboxTrustDevice.isChecked
        } else {
            true
        }

        authenticator.performFacebookAuth(
            facebookToken = token,
            captcha = captcha,
            otpCode = otpCode,
            trustedDevice = trustDevice,
            trustedToken = trustedDeviceToken,
        ) { result ->
            when (result) {
                is AuthenticatorResult.Success -> {
                    result.trustedToken?.let { trustedTokenStorage.edit().putString(TRUSTED_TOKEN_PREFS, it).apply() }

                    ssoContract.afterAuthenticationSuccessful(result.user)
                }
                is AuthenticatorResult.Error -> {
                    handleAuthenticationError(result)
                }
            }

            dismissProgressDialog()
        }
    }

    /**
     * Writes the message to the login, register and OTP error views, so it appears on whichever
     * screen is shown. It also hides the loading overlay.
     */
    internal fun showError(message: String) {
        dismissProgressDialog()

        requireView().loginError.visibility = VISIBLE
        requireView().loginError.text = message

        requireView().registerError.visibility = VISIBLE
        requireView().registerError.text = message

        requireView().otpError.visibility = View.VISIBLE
        requireView().otpError.text = message
    }

    /**
     * Every gated action first hides the keyboard and clears errors. Without connectivity, the
     * no-network message goes to all three error views and the action is not run.
     */
    private fun executeBeforeAction(action: () -> Unit) {
        hideKeyboard()
        clearErrors()

        if (!NetworkConnectionManager.hasNetworkConnectivity(requireContext())) {
            val noConnectionMessage = getString(R.string.refresh_no_network)

            requireView().loginError.text = noConnectionMessage
            requireView().loginError.visibility = VISIBLE

            requireView().registerError.text = noConnectionMessage
            requireView().registerError.visibility = VISIBLE

            requireView().otpError.text = noConnectionMessage
            requireView().otpError.visibility = VISIBLE

            Log.d(TAG, "no network connection")
        } else {
            action.invoke()
        }
    }

    /**
     * Hides the soft keyboard using the window token of the activity's focused view. When nothing
     * has focus, it does nothing.
     */
    private fun hideKeyboard() {
        val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val currentFocus = requireActivity().currentFocus

        currentFocus?.also {
            if (imm.isAcceptingText) {
                imm.hideSoftInputFromWindow(
                    currentFocus.windowToken,
                    0,
                )
            }
        }
    }

    /**
     * The URL comes from UrlFormatter.formatWithLanguageCode with Backend.LICENSE_URL and the
     * recover path. When ActivityUtility.startActivity returns false, a toast says no browser is
     * installed.
     */
    internal fun startPasswordRecovery() {
        val url = UrlFormatter.formatWithLanguageCode(requireContext(), Backend.LICENSE_URL, getString(R.string.URLPathRecover))

        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(url)

        if (!ActivityUtility.startActivity(requireContext(), browserIntent)) {
            Toast.makeText(requireContext(), R.string.no_browser_installed, Toast.LENGTH_LONG).show()
        }
    }

    private fun showErrorDialog(
        title: String,
        message: String,
    ) {
        // The dialog is added to the activity's fragment manager with a null tag and committed
        // straight away.
        BrariliaDialog.Builder(requireActivity())
            .setTitle(title)
            .setDesc(message)
            .create().also {
                with(requireActivity().supportFragmentManager.beginTransaction()) {
                    add(
                        it,
                        null,
                    )

                    commit()
                }
            }
    }

    /**
     * Shows the in-layout loading overlay, not a separate dialog. It touches views directly, so it
     * must be called on the UI thread.
     */
    protected fun showProgressDialog(message: String) {
        requireView().loadingText.text = message
        requireView().loading.visibility = VISIBLE
    }

    protected fun dismissProgressDialog() {
        // Posted with runOnUiThread so that Authenticator callbacks on any thread can call it.
        requireActivity().runOnUiThread {
            requireView().loading.visibility = GONE
        }
    }
}

// The views of activity_sso, looked up the way the removed Kotlin Android Extensions did.
private val View.registerTermsAndConditions: TextView get() = findViewById(R.id.registerTermsAndConditions)
/**
 * Each getter runs findViewById on every access, with no caching. An id absent from the view tree
 * fails with NullPointerException, because the property types are non-null.
 */
private val View.loginTermsAndConditions: TextView get() = findViewById(R.id.loginTermsAndConditions)
private val View.contextDesc: TextView get() = findViewById(R.id.contextDesc)
private val View.productTitle: TextView get() = findViewById(R.id.productTitle)
private val View.otpError: TextView get() = findViewById(R.id.otpError)
private val View.resendCode: TextView get() = findViewById(R.id.resendCode)
private val View.loginEmailError: TextView get() = findViewById(R.id.loginEmailError)
private val View.loginPasswordError: TextView get() = findViewById(R.id.loginPasswordError)
private val View.registerFullNameError: TextView get() = findViewById(R.id.registerFullNameError)
private val View.registerEmailError: TextView get() = findViewById(R.id.registerEmailError)
private val View.registerPasswordError: TextView get() = findViewById(R.id.registerPasswordError)
private val View.loginError: TextView get() = findViewById(R.id.loginError)
private val View.registerError: TextView get() = findViewById(R.id.registerError)
private val View.textOtpDescription: TextView get() = findViewById(R.id.textOtpDescription)
private val View.loadingText: TextView get() = findViewById(R.id.loadingText)
private val View.registerPasswordField: EditText get() = findViewById(R.id.registerPasswordField)
private val View.loginPasswordField: EditText get() = findViewById(R.id.loginPasswordField)
private val View.registerEmailField: EditText get() = findViewById(R.id.registerEmailField)
private val View.loginEmailField: EditText get() = findViewById(R.id.loginEmailField)
private val View.editOtpCode: EditText get() = findViewById(R.id.editOtpCode)
private val View.registerFullNameField: EditText get() = findViewById(R.id.registerFullNameField)
private val View.loginTab: View get() = findViewById(R.id.loginTab)
private val View.registerTab: View get() = findViewById(R.id.registerTab)
private val View.registerGoogleAction: View get() = findViewById(R.id.registerGoogleAction)
private val View.tabsLayout: View get() = findViewById(R.id.tabsLayout)
private val View.loginGoogleLogin: View get() = findViewById(R.id.loginGoogleLogin)
private val View.registerFacebookAction: View get() = findViewById(R.id.registerFacebookAction)
private val View.loginFacebookAction: View get() = findViewById(R.id.loginFacebookAction)
private val View.loginAction: View get() = findViewById(R.id.loginAction)
private val View.registerAction: View get() = findViewById(R.id.registerAction)
private val View.continueAction: View get() = findViewById(R.id.continueAction)
private val View.forgotPasswordAction: View get() = findViewById(R.id.forgotPasswordAction)
private val View.loading: View get() = findViewById(R.id.loading)
private val View.productIcon: ImageView get() = findViewById(R.id.productIcon)
private val View.customIcon: ImageView get() = findViewById(R.id.customIcon)
private val View.viewFlipper: ViewFlipper get() = findViewById(R.id.viewFlipper)
/**
 * The perform functions read this checkbox only when no non-empty trusted token is stored.
 */
private val View.checkboxTrustDevice: CheckBox get() = findViewById(R.id.checkboxTrustDevice)
