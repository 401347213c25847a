package lib.modules.vpn.ui.auth.confirm

import com.android.volley.VolleyError
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.vpn.ui.authentication.gdpr.ConfirmRegisteredEmailActivity
import com.brarilia.vpn.util.AccountUtils
import org.json.JSONObject
import timber.log.Timber

/**
 * The profile fetched while the confirmation screen is shown: once the email is confirmed, the
 * screen goes on to the main screen.
 */
class ProfileFetchCallback(private val activity: ConfirmRegisteredEmailActivity) : UserCreationListener {

    override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
        if (activity.isFinishing || !AccountUtils.isEmailConfirmed(activity)) return
        activity.goToMain()
        activity.finish()
    }

    override fun onUserCreationError(error: VolleyError?) {
        Timber.w(error, "profile not fetched")
    }
}
