/*
 * An activity that asks for a one-time code and finishes a two-factor login with it. It repeats
 * the login that required the code, using a Facebook token, a Google token or email and password,
 * through an OAuthController built from the static data-holder callback, and passes itself as all
 * three listeners. setDataHolderCallback must run before newInstanceForResult starts the screen,
 * or onCreate finishes at once. The server's reply comes back through the listener methods. They
 * either keep the screen open with an inline error or finish with RESULT_OK and an outcome code in
 * EXTRA_RETURNED_CODE. A retries_exceeded reply stores a timestamp in shared preferences, which
 * blocks resend requests for BLOCKED_OTP_RETRIES_TIMEOUT minutes.
 */
package com.brarilia.common.sso.nativeauth

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat

import com.android.volley.VolleyError
import com.brarilia.common.R
import com.brarilia.common.sso.Authenticator
import com.brarilia.common.utils.DeviceInfo
import com.brarilia.common.utils.PersistenceSharedPreferencesUtil
import com.brarilia.common.utils.ProgressDialogUtil
import com.brarilia.common.utils.SharedPreferencesUtilities
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.OAuthDataHolder
import com.brarilia.oauth2.model.listener.TrustedTokenListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.OAuthApiUtils

import com.brarilia.oauth2.utils.OAuthApiUtils.OauthParams
import de.keyboardsurfer.android.widget.crouton.Configuration
import de.keyboardsurfer.android.widget.crouton.Crouton
import de.keyboardsurfer.android.widget.crouton.Style

import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info
import org.json.JSONObject

class SsoOtpActivity : AppCompatActivity(), AnkoLogger, AuthenticationListener, UserCreationListener, TrustedTokenListener {

    /**
     * Built in onCreate only when a data-holder callback is set; without it the activity finishes
     * before any method could use this.
     */
    private lateinit var oAuthController: OAuthController
    private var progressDialogUtil: ProgressDialogUtil? = null
    /**
     * Shown in the description text; it comes from the launch extras and is not updated from later
     * server replies.
     */
    private var phoneNumberEnding: String? = null
    /**
     * Error title passed in at launch, so the screen can open already showing the wrong-code or
     * expired-code message.
     */
    private var errorCode: String? = null
    /**
     * The email, password and token fields default to empty strings; login2FA and tryResendOtpCode
     * treat an empty value as not given.
     */
    private var email = ""
    private var password = ""
    private var facebookToken = ""
    private var googleToken = ""
    private var displayTrustingDeviceOption = false
    /**
     * True from a resend request until onRequestCompleted; while set, onAuthError does not show an
     * invalid_otp reply as a wrong code.
     */
    private var codeResendRequestIssued = false


    /**
     * The layout must be set before initView, which looks up all of its views by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp)

        // The callback is a static field set from outside, so it can be null if the caller did not
        // register it first.
        if (clientDataHolderCallback == null) {
            Log.e(TAG, "something went wrong!")
            finish()
        } else {
            val clientDataHolder = clientDataHolderCallback?.clientDataHolder ?: return


            val bundle = intent.extras
            if (bundle != null) {
                phoneNumberEnding = bundle.getString(EXTRA_PHONE_NUMBER)
                email = bundle.getString(EXTRA_EMAIL, "")
                password = bundle.getString(EXTRA_PASSWORD, "")
                facebookToken = bundle.getString(EXTRA_FACEBOOK_TOKEN, "")
                googleToken = bundle.getString(EXTRA_GOOGLE_TOKEN, "")
                errorCode = bundle.getString(EXTRA_ERROR_CODE)
                displayTrustingDeviceOption = bundle.getBoolean(EXTRA_DEVICE_TRUST)
            }
            // Both objects are created before initView, whose listeners call into them.
            progressDialogUtil = ProgressDialogUtil(this)
            oAuthController = OAuthController(clientDataHolder)
            initView()
        }

    }

    /**
     * Dismisses any progress dialog and re-enables the resend link when leaving the screen, so no
     * request appears to be still running.
     */
    override fun onPause() {
        super.onPause()
        onRequestCompleted()
        Crouton.cancelAllCroutons()
    }

    /**
     * Sets up the error label, description, submit paths and resend link; all of them read the
     * fields filled in onCreate.
     */
    private fun initView() {
        findViewById<TextView>(R.id.textViewOtpError).visibility = View.INVISIBLE
        if ("invalid_otp" == errorCode) {
            showWrongCode()
        } else if ("expired_otp" == errorCode) {
            showExpiredCode()
        }
        val otpExistingDescription = getString(R.string.otpPhoneEnding)
        val otpDescription = String.format(otpExistingDescription, phoneNumberEnding)

        findViewById<TextView>(R.id.textViewOtpDescription).text = otpDescription

        findViewById<Button>(R.id.buttonContinueOtp)
                .setOnClickListener { login(findViewById<EditText>(R.id.editTextOtp).text.toString()) }

        // Hides the error as soon as the user types. The show* methods clear the field, which
        // calls this with empty text, so their error stays visible.
        findViewById<EditText>(R.id.editTextOtp).addTextChangedListener(
                object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        if (!TextUtils.isEmpty(s)) {
                            findViewById<TextView>(R.id.textViewOtpError).visibility = View.INVISIBLE
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }
                }
        )
        // Only the Next action submits, but returning true consumes every editor action, including
        // ones that do nothing here.
        findViewById<EditText>(R.id.editTextOtp).setOnEditorActionListener(TextView.OnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                login(v.text.toString())
            }
            true
        })

        // GONE removes the checkbox from the layout. Its isChecked is still read on every login
        // and resend.
        findViewById<CheckBox>(R.id.checkboxTrustDevice).visibility =
                if (displayTrustingDeviceOption) View.VISIBLE else View.GONE

        findViewById<TextView>(R.id.resendCode).paintFlags = findViewById<TextView>(R.id.resendCode).paintFlags or Paint.UNDERLINE_TEXT_FLAG
        findViewById<TextView>(R.id.resendCode).setOnClickListener { _ ->
            tryResendOtpCode()
        }
    }

    /**
     * The wait is the timeout minus the whole minutes since the stored timestamp. For example, 3
     * min 40 s ago truncates to 3, leaving 10 - 3 = 7 minutes and showing the limit message. At
     * exactly 10 minutes the result is 0, and the resend goes ahead. After onAuthSuccess stores 0,
     * the elapsed time is huge and the result is negative.
     */
    private fun tryResendOtpCode() {
        Crouton.cancelAllCroutons()
        val otpRetriesLastExceededTimestamp = SharedPreferencesUtilities.getLong(this, PREF_OTP_RETRIES_EXCEEDED_TS)
        val timeSinceLastExceededTimestamp = System.currentTimeMillis() - otpRetriesLastExceededTimestamp

        val minutesLeftToWait = BLOCKED_OTP_RETRIES_TIMEOUT - TimeUnit.MILLISECONDS.toMinutes(timeSinceLastExceededTimestamp)

        if (minutesLeftToWait > 0) {
            showCodeResentLimitExceeded(minutesLeftToWait.toInt())
        } else {
            // The link stays disabled until onRequestCompleted calls enableResendCodeFeature after
            // the reply or on pause.
            codeResendRequestIssued = true
            findViewById<TextView>(R.id.resendCode).isEnabled = false
            val trustTwoFactorAuthOption = findViewById<CheckBox>(R.id.checkboxTrustDevice)
            // Repeats the login with a null OTP, which is the request used to ask for a new code:
            // with the Facebook or Google token when the screen has one (as login2FA picks it),
            // else with email and password.
            if (facebookToken.isNotEmpty() || googleToken.isNotEmpty()) {
                oAuthController.loginWithFbOrGoogle(
                        if (facebookToken.isNotEmpty()) facebookToken else googleToken,
                        if (facebookToken.isNotEmpty()) OauthParams.FB_GRANT_TYPE else OauthParams.GOOGLE_GRANT_TYPE, null,
                        trustTwoFactorAuthOption.isChecked,
                        DeviceInfo.isTablet(this),
                        this, this, this)
            } else {
                oAuthController.loginEmail(
                        email, password, null,
                        trustTwoFactorAuthOption.isChecked,
                        null,
                        DeviceInfo.isTablet(this),
                        this, this, this)
            }
            // Shown as soon as the request is sent, before the server has answered.
            showCodeSentCrouton()
        }
    }

    private fun showCodeSentCrouton() {
        val height = resources.getDimensionPixelSize(R.dimen.default_crouton_size)
        val message = getString(R.string.otp_code_requested)
        showCrouton(message, height, R.color.white_text_color, R.color.lightGrey)
    }

    /**
     * The default shows the full timeout, as used right after a retries_exceeded reply.
     */
    private fun showCodeResentLimitExceeded(minutesLeftToWait: Int = BLOCKED_OTP_RETRIES_TIMEOUT) {
        val message = getString(R.string.txt_otp_error_retries_exceeded, minutesLeftToWait)
        val height = resources.getDimensionPixelSize(R.dimen.double_crouton_size)

        showCrouton(message, height, R.color.white_text_color,
                R.color.error_text_gentle_red)
    }

    /**
     * color and bgColor are color resource ids, resolved to values here. The crouton stays up for
     * CROUTON_SHOW_DURATION, which is 2000 ms.
     */
    private fun showCrouton(message: String, height: Int, color: Int, bgColor: Int) {
        val configuration = Configuration.Builder()
                .setDuration(CROUTON_SHOW_DURATION.toInt())
                .build()

        val croutonStyle = Style.Builder()
                .setBackgroundColorValue(ResourcesCompat.getColor(resources, bgColor, null))
                .setGravity(Gravity.CENTER_HORIZONTAL)
                .setConfiguration(configuration)
                .setHeight(height)
                .setTextColorValue(ResourcesCompat.getColor(resources, color, null))
                .build()

        Crouton.makeText(this, message, croutonStyle).show()
    }

    /**
     * An empty code never reaches the server. Otherwise the progress dialog stays up until a
     * listener callback or onPause calls onRequestCompleted.
     */
    fun login(otp: String) {
        if (TextUtils.isEmpty(otp)) {
            showEmptyCode()
        } else {
            progressDialogUtil?.show(getString(R.string.QueryingInformationFromServer))
            val trustTwoFactorAuthOption = findViewById<CheckBox>(R.id.checkboxTrustDevice)
            login2FA(otp, trustTwoFactorAuthOption.isChecked)
        }
    }

    /**
     * Each show* method follows the same pattern: it clears the input, then makes the shared error
     * label visible with its own message.
     */
    private fun showEmptyCode() {
        Log.d(TAG, "showEmptyCode")
        findViewById<EditText>(R.id.editTextOtp).setText("")
        findViewById<TextView>(R.id.textViewOtpError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewOtpError).text = getString(R.string.txt_otp_error_empty_code)
    }

    private fun showWrongCode() {
        Log.d(TAG, "showWrongCode")
        findViewById<EditText>(R.id.editTextOtp).setText("")
        findViewById<TextView>(R.id.textViewOtpError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewOtpError).text = getString(R.string.txt_otp_error_wrong_code)
    }

    private fun showExpiredCode() {
        Log.d(TAG, "showExpiredCode")
        findViewById<EditText>(R.id.editTextOtp).setText("")
        findViewById<TextView>(R.id.textViewOtpError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewOtpError).text = getString(R.string.txt_otp_error_expired_code)
    }

    private fun showUnknownError() {
        Log.d(TAG, "showUnknownError")
        findViewById<EditText>(R.id.editTextOtp).setText("")
        findViewById<TextView>(R.id.textViewOtpError).visibility = View.VISIBLE
        findViewById<TextView>(R.id.textViewOtpError).text = getString(R.string.txt_otp_generic_message)
    }

    /**
     * Maps a server error title to the inline message. Titles without a case get the generic
     * message.
     */
    private fun showError(error: String) {
        when (error) {
            "retries_exceeded" -> {
                // Starts the block that tryResendOtpCode enforces for BLOCKED_OTP_RETRIES_TIMEOUT
                // minutes.
                SharedPreferencesUtilities.putLong(this, PREF_OTP_RETRIES_EXCEEDED_TS, System.currentTimeMillis())
                showCodeResentLimitExceeded()
            }
            "invalid_otp" -> showWrongCode()
            "expired_otp" -> showExpiredCode()
            else -> showUnknownError()
        }
    }

    /**
     * Called on every reply and on pause; it ends the progress dialog and re-enables the resend
     * link if a resend was pending.
     */
    private fun onRequestCompleted() {
        progressDialogUtil?.dismiss()
        enableResendCodeFeature()
    }


    /**
     * Facebook takes precedence over Google, and Google over email and password. With none of
     * them, the screen shows a toast and returns RESULT_OK with no data intent, so the caller
     * finds no EXTRA_RETURNED_CODE.
     */
    private fun login2FA(otp: String, isDeviceTrusted: Boolean) {
        val isTablet = DeviceInfo.isTablet(this)
        if (facebookToken.isNotEmpty()) {
            Log.d(TAG, "login2FA facebook")
            oAuthController.loginWithFbOrGoogle(facebookToken,
                    OauthParams.FB_GRANT_TYPE, otp, isDeviceTrusted, isTablet, this, this, this)
        } else if (googleToken.isNotEmpty()) {
            Log.d(TAG, "login2FA google")
            oAuthController.loginWithFbOrGoogle(googleToken,
                    OauthParams.GOOGLE_GRANT_TYPE, otp, isDeviceTrusted, isTablet, this, this, this)
        } else if (email.isNotEmpty() && password.isNotEmpty()) {
            Log.d(TAG, "login2FA email: $email")
            oAuthController.loginEmail(email, password, otp, isDeviceTrusted,
                    null, isTablet, this, this, this)
        } else {
            Toast.makeText(this, R.string.txt_otp_generic_message, Toast.LENGTH_SHORT).show()
            setResult(Activity.RESULT_OK, null)
            finish()
        }
    }

    /**
     * Storing 0 clears any resend block, since the elapsed time from 0 far exceeds the timeout.
     */
    override fun onAuthSuccess() {
        info("onAuthSuccess")
        onRequestCompleted()
        SharedPreferencesUtilities.putLong(this, PREF_OTP_RETRIES_EXCEEDED_TS, 0)
        val data = Intent()
        data.putExtra(EXTRA_RETURNED_CODE, AUTH_OK)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Only undoes what tryResendOtpCode disabled; without a pending resend the link is left as it
     * is.
     */
    private fun enableResendCodeFeature() {
        if (codeResendRequestIssued) {
            findViewById<TextView>(R.id.resendCode).isEnabled = true
            codeResendRequestIssued = false
        }
    }


    /**
     * Only 401 replies with invalid_otp, retries_exceeded or expired_otp keep the screen open for
     * another attempt. Every other reply finishes with an outcome code, always under RESULT_OK.
     */
    override fun onAuthError(error: VolleyError) {
        info("onAuthError")
        val resultIntent = Intent()

        // Stays MIN_VALUE when the error carries no network response, which falls into the non-401
        // branch below.
        var responseCode = Integer.MIN_VALUE

        if (error.networkResponse != null) {
            responseCode = error.networkResponse.statusCode
        } else {
            Log.e(TAG, "networkResponse is null")
            resultIntent.putExtra(EXTRA_RETURNED_CODE, AUTH_ERROR_CODE)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        }

        // The result array is read as response body at index 0, status at 1 and error title at 2.
        val errorDetails = OAuthApiUtils.parseError(error)

        val responseBody = errorDetails[0]
        val status = errorDetails[1]
        val errorTitle = errorDetails[2]

        Log.e(TAG, "onAuthError errorTitle $errorTitle errorDescription $status responseBody$responseBody")


        when (responseCode) {
            HttpURLConnection.HTTP_UNAUTHORIZED -> {
                when (errorTitle) {
                    "invalid_otp" -> {
                        Log.e(TAG, "Invalid OTP")
                        // The parsed phone ending is only logged; the description keeps the ending
                        // from the launch extras.
                        val otpPhoneEnding = OAuthApiUtils.parseOptNumber(error)
                        Log.d(TAG, "Parsed OTP phoneNumberEnding is " + (otpPhoneEnding ?: ""))
                        // A resend request sends a null code, so its invalid_otp reply is not
                        // shown as a wrong code. This check runs before onRequestCompleted at the
                        // end clears the flag.
                        if (!codeResendRequestIssued) {
                            showError("invalid_otp")
                        }
                    }
                    "retries_exceeded" -> {
                        Log.e(TAG, "ResponseCodeRetriesExceeded")
                        val otpPhoneEnding = OAuthApiUtils.parseOptNumber(error)
                        Log.e(TAG, "Parsed OTP phoneNumberEnding is " + (otpPhoneEnding ?: ""))
                        showError("retries_exceeded")
                    }
                    "expired_otp" -> {
                        Log.e(TAG, "ResponseCodeExpiredOtp")
                        val otpPhoneEnding = OAuthApiUtils.parseOptNumber(error)
                        Log.e(TAG, "Parsed OTP phoneNumberEnding is " + (otpPhoneEnding ?: ""))
                        showError("expired_otp")
                    }
                    "invalid_credentials" -> {
                        Log.e(TAG, "ResponseCodeInvalidCredentials")
                        resultIntent.putExtra(EXTRA_RETURNED_CODE, INVALID_CREDENTIALS)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                    "expired_token" -> {
                        Log.e(TAG, "token has been expired")
                        resultIntent.putExtra(EXTRA_RETURNED_CODE, TOKEN_EXPIRED)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                    else -> {
                        resultIntent.putExtra(EXTRA_RETURNED_CODE, UNKNOWN_ERROR)
                        setResult(Activity.RESULT_OK, resultIntent)
                        finish()
                    }
                }
            }
            else -> {
                // Hands the reply back with its HTTP status and title, so the launching activity
                // can handle it.
                info("handle otp response in AuthActivity, return now")
                resultIntent.putExtra(EXTRA_RETURNED_CODE, AUTH_ERROR_CODE)
                resultIntent.putExtra(EXTRA_ERROR_STATUS_CODE, responseCode)
                resultIntent.putExtra(EXTRA_ERROR_TITLE, errorTitle)
                setResult(Activity.RESULT_OK, resultIntent)
                finish()
            }
        }

        // Runs after every branch, including those that called finish, so the dialog is dismissed
        // and the resend link restored.
        onRequestCompleted()
    }

    /**
     * Only ends the pending request state; the screen stays open.
     */
    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
        info("onUserCreationSuccess")
        onRequestCompleted()

    }

    /**
     * A null error returns an intent with no outcome code. A 409 reply with the email-exists title
     * maps to CREATE_USER_ALREADY_EXIST_ERROR_CODE, and any other reply maps to
     * CREATE_USER_UNKNOWN_ERROR.
     */
    override fun onUserCreationError(error: VolleyError?) {
        val data = Intent()
        if (error != null) {
            val errorDetails = OAuthApiUtils.parseError(error)

            val responseBody = errorDetails[0]
            val status = errorDetails[1]
            val errorTitle = errorDetails[2]
            Log.d(TAG, "onUserCreationError status $status code $errorTitle responseBody$responseBody")

            if (error.networkResponse?.statusCode == HttpURLConnection.HTTP_CONFLICT) {
                if (Authenticator.EMAIL_ALREADY_EXISTS == errorTitle) {
                    Log.d(TAG, "onUserCreationError, User Exist")
                    data.putExtra(EXTRA_RETURNED_CODE, CREATE_USER_ALREADY_EXIST_ERROR_CODE)
                } else {
                    data.putExtra(EXTRA_RETURNED_CODE, CREATE_USER_UNKNOWN_ERROR)
                }
            } else {
                data.putExtra(EXTRA_RETURNED_CODE, CREATE_USER_UNKNOWN_ERROR)
            }
        }
        onRequestCompleted()
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    /**
     * Stores the trusted-device token under the email as the key, so onTrustedTokenRetrieved can
     * return it for the same email.
     */
    override fun onTrustedTokenReceived(token: String) {
        PersistenceSharedPreferencesUtil.putString(this, email, token)
    }

    override fun onTrustedTokenRetrieved(): String? {
        return PersistenceSharedPreferencesUtil.getString(this, email)
    }

    companion object {
        val TAG = SsoOtpActivity::class.java.simpleName
        /**
         * 2 seconds in milliseconds, which is 2000, cast to Int where the crouton uses it.
         */
        val CROUTON_SHOW_DURATION = TimeUnit.SECONDS.toMillis(2)

        /**
         * Outcome codes put under EXTRA_RETURNED_CODE in the result intent; the result code itself
         * is always RESULT_OK.
         */
        const val AUTH_OK = 43
        const val AUTH_ERROR_CODE = 44
        const val CREATE_USER_ALREADY_EXIST_ERROR_CODE = 45
        const val CREATE_USER_UNKNOWN_ERROR = 46
        const val CREATE_USER_PASSWORD_COMPLEXITY_IS_LOW = 47
        const val INVALID_CREDENTIALS = 49
        const val TOKEN_EXPIRED = 48
        const val UNKNOWN_ERROR = 50

        const val EXTRA_PHONE_NUMBER = "extra_phone_number"
        const val EXTRA_EMAIL = "extra_email"
        const val EXTRA_PASSWORD = "extra_password"
        const val EXTRA_FACEBOOK_TOKEN = "extra_facebook_token"
        const val EXTRA_GOOGLE_TOKEN = "extra_google_token"
        const val EXTRA_DEVICE_TRUST = "extra_device_trust"
        /**
         * Holds the System.currentTimeMillis value of the last retries_exceeded reply, read by
         * tryResendOtpCode.
         */
        const val PREF_OTP_RETRIES_EXCEEDED_TS = "pref_otp_retries_exceeded"
        const val EXTRA_RETURNED_CODE = "extra_code"
        const val EXTRA_ERROR_STATUS_CODE = "extra_status_code"
        const val EXTRA_ERROR_TITLE = "extra_title"
        const val EXTRA_ERROR_CODE = "extra_error_code"
        val BLOCKED_OTP_RETRIES_TIMEOUT = 10 //minutes

        /**
         * Shared by all instances; it must be set through setDataHolderCallback before the
         * activity starts.
         */
        private var clientDataHolderCallback: OauthDataHolderCallback? = null


        /**
         * Packs the arguments into the extras read in onCreate. error becomes EXTRA_ERROR_CODE,
         * which picks the message shown on opening. The outcome reaches the caller's
         * onActivityResult under requestCode.
         */
        fun newInstanceForResult(context: Activity, requestCode: Int, error: String,
                                 phoneNumber: String, email: String,
                                 password: String, facebookToken: String, googleToken: String,
                                 displayTrustingDeviceOption: Boolean = false) {
            val intent = Intent(context, SsoOtpActivity::class.java)
            intent.putExtra(EXTRA_ERROR_CODE, error)
            intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
            intent.putExtra(EXTRA_EMAIL, email)
            intent.putExtra(EXTRA_PASSWORD, password)
            intent.putExtra(EXTRA_FACEBOOK_TOKEN, facebookToken)
            intent.putExtra(EXTRA_GOOGLE_TOKEN, googleToken)
            intent.putExtra(EXTRA_DEVICE_TRUST, displayTrustingDeviceOption)
            context.startActivityForResult(intent, requestCode)
        }

        fun setDataHolderCallback(callback: OauthDataHolderCallback) {
            clientDataHolderCallback = callback
        }
    }

    /**
     * Supplies the OAuthDataHolder from which onCreate builds the OAuthController.
     */
    interface OauthDataHolderCallback {
        val clientDataHolder: OAuthDataHolder
    }
}
