package com.brarilia.vpn.ui.authentication

import android.widget.Toast
import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.OauthInitListener
import com.brarilia.vpn.R
import timber.log.Timber

/**
 * The anonymous session fetched for the account screen; without it the user is told that the
 * backend cannot be reached.
 */
class AccountCallback : OauthInitListener {

    override fun onInitSuccess() {
        Timber.d("anonymous session ready")
    }

    override fun onInitError(error: VolleyError?) {
        Timber.w(error, "no anonymous session")
        AuthenticationPresenter.getInstance().view?.makeToast(R.string.auth_no_connection, Toast.LENGTH_LONG)
    }

    override fun onInitError(error: VolleyError, type: String) = onInitError(error)
}
