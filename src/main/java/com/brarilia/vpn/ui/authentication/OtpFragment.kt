/*
 * Shows which phone the code went to, with a field for the code. Submitting clears the old error,
 * shows a progress dialog and passes the trimmed code to AuthenticationPresenter.verifyOtp.
 * showError closes the dialog and puts the given message in the error view.
 */
package com.brarilia.vpn.ui.authentication

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brarilia.common.utils.ProgressDialogUtil
import com.brarilia.vpn.R

/**
 * The code step: the user types the one-time code sent to their phone.
 */
class OtpFragment : Fragment() {

    @JvmField
    var mProgressDialogUtil: ProgressDialogUtil? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The dialog is created on attach, so it already exists when the submit button or
        // showError uses it.
        mProgressDialogUtil = ProgressDialogUtil(requireActivity())
    }

    private var errorView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_otp, container, false)
        // A missing phone argument leaves the number in the message empty.
        view.findViewById<TextView>(R.id.otp_message).text = getString(R.string.auth_otp_sent, arguments?.getString(ARG_PHONE).orEmpty())
        errorView = view.findViewById(R.id.otp_error)
        val codeField = view.findViewById<EditText>(R.id.otp_code)
        view.findViewById<View>(R.id.otp_submit).setOnClickListener {
            errorView?.text = null
            mProgressDialogUtil?.show(getString(R.string.QueryingInformationFromServer))
            // An empty code is not sent; the presenter answers by showing the code step again with
            // an error text.
            AuthenticationPresenter.getInstance().verifyOtp(codeField.text.toString().trim())
        }
        return view
    }

    fun showError(error: String) {
        mProgressDialogUtil?.dismiss()
        errorView?.text = error
    }

    companion object {
        private const val ARG_PHONE = "phone"

        fun newInstance(phoneNumber: String): OtpFragment =
                OtpFragment().apply { arguments = Bundle().apply { putString(ARG_PHONE, phoneNumber) } }
    }
}
