/*
 * Sends one resend request at a time through OAuthController, using the shared ResendEmailState as
 * the in-flight flag, and shows a toast on either answer.
 */
package lib.modules.vpn.ui.auth.confirm

import android.app.Activity
import android.view.View
import android.widget.Toast
import com.android.volley.VolleyError
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.NetworkResultListener
import com.brarilia.vpn.R
import com.brarilia.vpn.util.auth.SessionStore
import org.json.JSONObject

/**
 * Asks the account backend to send the confirmation email again and tells the user the outcome.
 */
class ResendEmailListener(private val activity: Activity, private val state: ResendEmailState) : View.OnClickListener {

    override fun onClick(view: View) {
        // A tap while a request is pending is ignored.
        if (state.sending) return
        state.sending = true
        OAuthController(SessionStore).confirmUserEmail(object : NetworkResultListener {
            override fun executeOnSuccess(response: JSONObject) = done(R.string.confirm_email_sent)

            override fun executeOnError(error: VolleyError) = done(R.string.confirm_email_not_sent)
        })
    }

    private fun done(message: Int) {
        // The flag is cleared on both success and error, so the next tap can send again. The toast
        // is skipped once the activity is finishing.
        state.sending = false
        if (!activity.isFinishing) Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }
}
