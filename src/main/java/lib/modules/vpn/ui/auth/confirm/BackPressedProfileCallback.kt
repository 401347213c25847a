package lib.modules.vpn.ui.auth.confirm

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.vpn.ui.authentication.gdpr.ConfirmRegisteredEmailActivity
import com.brarilia.vpn.util.AccountUtils
import org.json.JSONObject
import timber.log.Timber

/**
 * The profile checked after the user left the confirmation screen: a confirmed email goes on to
 * the main screen.
 */
class BackPressedProfileCallback(private val activity: ConfirmRegisteredEmailActivity) : UserCreationListener {

    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
        if (AccountUtils.isEmailConfirmed(activity)) activity.goToMainWithoutRefresh()
    }

    override fun onUserCreationError(error: VolleyError?) {
        Timber.w(error, "profile not checked")
    }
}
