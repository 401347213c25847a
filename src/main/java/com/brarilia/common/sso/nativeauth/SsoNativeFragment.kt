/*
 * Shows a two-page sign-in screen, with register and login pages, and passes every user action to
 * the hosting Context through UIAuthLister. onAttach takes the host as the callback. onViewCreated
 * fills the notice text, wires the listeners in setupActions, then clicks the login tab so the
 * screen opens on the login page. The email buttons first validate their page, storing the typed
 * values in the fragment's fields, and call doAuthentication only when every check passes. The
 * social buttons call it at once.
 */
package com.brarilia.common.sso.nativeauth

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.TypedValue
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.Fragment
import com.brarilia.common.R
import com.brarilia.common.sso.SSOFragment.AuthMethod
import com.brarilia.common.ui.dialogs.utils.DialogUtils
import com.brarilia.common.utils.NetworkConnectionManager
import java.util.Locale

class SsoNativeFragment : Fragment() {
    companion object {
        val TAG: String = SsoNativeFragment::class.java.simpleName
        /**
         * Takes no arguments; the callback is not passed in here but found from the host context
         * in onAttach.
         */
        fun newInstance(): Fragment = SsoNativeFragment()
    }

    /**
     * These three are written by the validate methods just before doAuthentication reads them, and
     * they keep the last attempt's text between clicks.
     */
    private var userEmail: String = ""
    private var userPassword: String = ""
    private var userFullName: String = ""
    /**
     * Set by each validation run and false until the first one; it is passed unchanged to
     * doForgotPassword.
     */
    private var errorBefore: Boolean = false

    private lateinit var uiCallback: UIAuthLister

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // The host must implement UIAuthLister, or attaching fails at once with a
        // ClassCastException rather than on the first click.
        if (context is UIAuthLister) {
            uiCallback = context
        } else {
            throw ClassCastException("$context must implement SsoNativeFragment.UIAuthLister")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.activity_sso_native, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The notice string is a format string that receives the device language code, for example
        // "en", and is then parsed as HTML; LinkMovementMethod makes its links tappable.
        registerTermsAndConditions.text = Html.fromHtml(getString(R.string.gdpr_new_notice, Locale.getDefault().language))
        registerTermsAndConditions.movementMethod = LinkMovementMethod.getInstance()
        loginTermsAndConditions.text = Html.fromHtml(getString(R.string.gdpr_new_notice, Locale.getDefault().language))
        loginTermsAndConditions.movementMethod = LinkMovementMethod.getInstance()

        // Gives each password field the typeface of the email field on the same page.
        registerPasswordField.typeface = registerEmailField.typeface
        loginPasswordField.typeface = loginEmailField.typeface

        setupActions()
        // performClick runs the login tab listener, so the first state comes from the same path as
        // a tap: errors cleared, login selected, switcher on child 1, and doLoginTabClick sent to
        // the host.
        loginTab.performClick()
    }

    fun setIcon(drawable: Drawable) {
        productIcon.setImageDrawable(drawable)
    }

    fun hideIcon() {
        productIcon.visibility = View.GONE
    }

    /**
     * A null color keeps the current text colour, but the title text is always replaced.
     */
    fun setTitle(title: String, color: Int?, size: Int? = null) {
        productTitle.text = title

        if (color != null) {
            productTitle.setTextColor(color)
        }

        if (size == null) {
            return
        }

        // size is a dimension resource id, read in pixels. When it is null, the laid-out text size is kept.
        productTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(size))
    }

    /**
     * Once visible, the icon's click opens showLoginInfoDialog through the listener set in
     * setupActions.
     */
    fun setCustomIcon(drawable: Drawable) {
        customIcon.setImageDrawable(drawable)
        customIcon.visibility = View.VISIBLE
    }

    private fun setupActions() {
        registerTab.setOnClickListener {
            clearErrors()

            registerTab.isSelected = true
            loginTab.isSelected = false

            // The switcher holds the register page at child 0 and the login page at child 1. Each
            // tab steps only when the other child is showing, because with two children a second
            // step would wrap back to the page just left.
            if (viewFlipper.displayedChild != 0) viewFlipper.showPrevious()

            uiCallback.doRegisterTabClick()
        }

        loginTab.setOnClickListener {
            clearErrors()

            registerTab.isSelected = false
            loginTab.isSelected = true

            if (viewFlipper.displayedChild != 1) viewFlipper.showNext()

            uiCallback.doLoginTabClick()
        }

        // Social buttons skip field validation; email, password and name stay at their null
        // defaults, and isLogin is false on the register page.
        registerGoogleAction.setOnClickListener {
            uiCallback.doAuthentication(authenticationType = AuthMethod.GOOGLE.method, isLogin = false)
        }

        registerFacebookAction.setOnClickListener {
            uiCallback.doAuthentication(authenticationType = AuthMethod.FACEBOOK.method, isLogin = false)
        }

        loginGoogleLogin.setOnClickListener {
            uiCallback.doAuthentication(authenticationType = AuthMethod.GOOGLE.method, isLogin = true)
        }

        loginFacebookAction.setOnClickListener {
            uiCallback.doAuthentication(authenticationType = AuthMethod.FACEBOOK.method, isLogin = true)
        }

        // Only a fully valid form reaches the host; on failure the field errors stay visible and
        // nothing is sent.
        loginAction.setOnClickListener {
            if (validateLoginFields()) {
                uiCallback.doAuthentication(email = userEmail, password = userPassword, firstName = userFullName,
                        authenticationType = AuthMethod.EMAIL.method, isLogin = true)
            }
        }

        registerAction.setOnClickListener {
            if (validateRegisterFields()) {
                uiCallback.doAuthentication(email = userEmail, password = userPassword, firstName = userFullName,
                        authenticationType = AuthMethod.EMAIL.method, isLogin = false)
            }
        }

        forgotPasswordAction.setOnClickListener {
            uiCallback.doForgotPassword(errorBefore = errorBefore)
        }

        customIcon.setOnClickListener {
            uiCallback.showLoginInfoDialog()
        }
    }

    private fun validateLoginFields(): Boolean {
        userEmail = loginEmailField.text.toString()
        val isValidEmail = userEmail.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()

        toggleError(loginEmailField, loginEmailError, isValidEmail)

        userPassword = loginPasswordField.text.toString()
        // A password passes at five characters or more: "abcd" (4) fails and "abcde" passes.
        val isValidPassword = userPassword.isNotEmpty() && userPassword.length >= 5

        toggleError(loginPasswordField, loginPasswordError, isValidPassword)

        val isValidFields = isValidEmail && isValidPassword

        errorBefore = !isValidFields

        return isValidFields
    }

    /**
     * Adds a full-name check to the login rules; only emptiness is tested, so a name of one space
     * passes.
     */
    private fun validateRegisterFields(): Boolean {
        userFullName = registerFullNameField.text.toString()
        val isValidFullName = userFullName.isNotEmpty()

        toggleError(registerFullNameField, registerFullNameError, isValidFullName)

        userEmail = registerEmailField.text.toString()
        val isValidEmail = userEmail.isNotEmpty() && Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()

        toggleError(registerEmailField, registerEmailError, isValidEmail)

        userPassword = registerPasswordField.text.toString()
        val isValidPassword = userPassword.isNotEmpty() && userPassword.length >= 5

        toggleError(registerPasswordField, registerPasswordError, isValidPassword)

        val isValidFields = isValidFullName && isValidEmail && isValidPassword

        errorBefore = !isValidFields

        return isValidFields
    }

    /**
     * An invalid value marks the field selected and shows its error view; a valid one deselects
     * the field and hides the error.
     */
    private fun toggleError(field: View, error: View, isValid: Boolean) {
        field.isSelected = !isValid
        error.visibility = if (isValid) View.GONE else View.VISIBLE
    }

    /**
     * Resets both pages, whichever tab was tapped, so switching tabs never carries errors across.
     * loginError and registerError, which the validators here do not set, are hidden too.
     */
    private fun clearErrors() {
        loginError.visibility = View.GONE
        loginEmailError.visibility = View.GONE
        loginPasswordError.visibility = View.GONE

        loginEmailField.isSelected = false
        loginPasswordField.isSelected = false

        registerError.visibility = View.GONE
        registerFullNameError.visibility = View.GONE
        registerEmailError.visibility = View.GONE
        registerPasswordError.visibility = View.GONE

        registerFullNameField.isSelected = false
        registerEmailField.isSelected = false
        registerPasswordField.isSelected = false
    }

    /**
     * Returns true after showing the no-network dialog when the activity has no connectivity, and
     * false otherwise without showing anything.
     */
    private fun showNoNetworkDialogIfNoConnectivity(): Boolean {
        return if (!NetworkConnectionManager.hasNetworkConnectivity(activity)) {
            DialogUtils.showNoNetworkDialog(activity)
            true
        } else {
            false
        }
    }

    // The views of activity_sso_native, looked up the way the removed Kotlin Android Extensions did.
    private val registerTermsAndConditions: TextView get() = requireView().findViewById(R.id.registerTermsAndConditions)
    /**
     * Every getter runs findViewById on each access, and requireView throws IllegalStateException
     * when no view exists. setIcon, hideIcon, setTitle and setCustomIcon therefore only work
     * between onViewCreated and the view's destruction.
     */
    private val loginTermsAndConditions: TextView get() = requireView().findViewById(R.id.loginTermsAndConditions)
    private val productTitle: TextView get() = requireView().findViewById(R.id.productTitle)
    private val registerTab: TextView get() = requireView().findViewById(R.id.registerTab)
    private val loginTab: TextView get() = requireView().findViewById(R.id.loginTab)
    private val loginAction: TextView get() = requireView().findViewById(R.id.loginAction)
    private val registerAction: TextView get() = requireView().findViewById(R.id.registerAction)
    private val forgotPasswordAction: TextView get() = requireView().findViewById(R.id.forgotPasswordAction)
    private val loginError: TextView get() = requireView().findViewById(R.id.loginError)
    private val loginEmailError: TextView get() = requireView().findViewById(R.id.loginEmailError)
    private val loginPasswordError: TextView get() = requireView().findViewById(R.id.loginPasswordError)
    private val registerError: TextView get() = requireView().findViewById(R.id.registerError)
    private val registerFullNameError: TextView get() = requireView().findViewById(R.id.registerFullNameError)
    private val registerEmailError: TextView get() = requireView().findViewById(R.id.registerEmailError)
    private val registerPasswordError: TextView get() = requireView().findViewById(R.id.registerPasswordError)
    private val registerPasswordField: EditText get() = requireView().findViewById(R.id.registerPasswordField)
    private val loginPasswordField: EditText get() = requireView().findViewById(R.id.loginPasswordField)
    private val registerEmailField: EditText get() = requireView().findViewById(R.id.registerEmailField)
    private val loginEmailField: EditText get() = requireView().findViewById(R.id.loginEmailField)
    private val registerFullNameField: EditText get() = requireView().findViewById(R.id.registerFullNameField)
    private val registerGoogleAction: View get() = requireView().findViewById(R.id.registerGoogleAction)
    private val registerFacebookAction: View get() = requireView().findViewById(R.id.registerFacebookAction)
    private val loginGoogleLogin: View get() = requireView().findViewById(R.id.loginGoogleLogin)
    private val loginFacebookAction: View get() = requireView().findViewById(R.id.loginFacebookAction)
    private val productIcon: ImageView get() = requireView().findViewById(R.id.productIcon)
    private val customIcon: ImageView get() = requireView().findViewById(R.id.customIcon)
    private val viewFlipper: ViewSwitcher get() = requireView().findViewById(R.id.viewFlipper)

    /**
     * Implemented by the hosting Context; every action on this screen ends in one of these calls.
     */
    interface UIAuthLister {
        fun doLoginTabClick()

        fun doRegisterTabClick()

        // authenticationType is the method string of an AuthMethod. The email calls fill email,
        // password and firstName, while the social calls leave them null.
        fun doAuthentication(email: String? = null, password: String? = null, firstName: String? = null,
                             authenticationType: String, isLogin: Boolean)

        fun doForgotPassword(errorBefore: Boolean)

        fun showLoginInfoDialog()
    }
}
