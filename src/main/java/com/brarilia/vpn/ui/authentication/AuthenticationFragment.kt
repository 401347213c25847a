/*
 * Shows the email and password form, whose title and button read sign in or sign up, and hands the
 * entered values to the shared AuthenticationPresenter, which checks them and reports back. A
 * progress dialog is shown while a request runs. showErrorDialog and dismissDialog close that
 * dialog, and showPasswordError marks the password field. The action arrives as an argument set by
 * newInstance.
 */
package com.brarilia.vpn.ui.authentication

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brarilia.common.utils.ProgressDialogUtil
import com.brarilia.vpn.R

/**
 * The email and password form; the action decides whether it signs in or signs up.
 */
class AuthenticationFragment : Fragment() {

    /**
     * Read from the arguments in onCreate; any value other than
     * SetupAccountActivity.ACTION_SIGN_UP, null included, means sign in.
     */
    @JvmField
    var mAction: String? = null

    private var progress: ProgressDialogUtil? = null
    /**
     * Set in onCreateView, so submit and showPasswordError need the view to have been created
     * first.
     */
    private lateinit var emailField: EditText
    private lateinit var passwordField: EditText

    private val isSignUp: Boolean
        get() = mAction == SetupAccountActivity.ACTION_SIGN_UP

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAction = arguments?.getString(ARG_ACTION)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_authentication, container, false)
        emailField = view.findViewById(R.id.auth_email)
        passwordField = view.findViewById(R.id.auth_password)
        view.findViewById<TextView>(R.id.auth_title).setText(if (isSignUp) R.string.auth_sign_up else R.string.auth_sign_in)
        val submit = view.findViewById<Button>(R.id.auth_submit)
        submit.setText(if (isSignUp) R.string.auth_sign_up else R.string.auth_sign_in)
        submit.setOnClickListener { submit(isSignUp) }
        return view
    }

    private fun submit(signUp: Boolean) {
        // Clears an earlier password error, so only the result of this attempt is shown.
        passwordField.error = null
        // Each submit makes a new dialog and keeps only that one, so dismissDialog closes the
        // latest dialog.
        progress = ProgressDialogUtil(requireActivity()).also { it.show(getString(R.string.QueryingInformationFromServer)) }
        val presenter = AuthenticationPresenter.getInstance()
        // The values are passed as typed; the presenter trims the email and rejects an empty email
        // or password.
        if (signUp) presenter.signUp(emailField.text.toString(), passwordField.text.toString())
        else presenter.signIn(emailField.text.toString(), passwordField.text.toString())
    }

    /** Signs in with what the form holds. */
    fun tryToLogin() = submit(false)

    fun showErrorDialog(title: String, message: String) {
        dismissDialog()
        AlertDialog.Builder(requireActivity()).setTitle(title).setMessage(message).setPositiveButton(R.string.OK, null).show()
    }

    fun dismissDialog() {
        progress?.dismiss()
    }

    fun showPasswordError(message: String) {
        passwordField.error = message
    }

    companion object {
        private const val ARG_ACTION = "action"

        fun newInstance(action: String?): AuthenticationFragment =
                AuthenticationFragment().apply { arguments = Bundle().apply { putString(ARG_ACTION, action) } }
    }
}
