package lib.modules.vpn.ui.auth.confirm

import android.app.Activity
import android.content.Intent
import android.view.View
import com.brarilia.vpn.util.AccountUtils

/**
 * A wrong email is fixed by signing up again with the right one.
 */
class WrongEmailClickListener(private val activity: Activity) : View.OnClickListener {

    override fun onClick(view: View) {
        activity.startActivity(Intent(ACTION_SIGN_UP).setClassName(activity, AccountUtils.SETUP_ACCOUNT_ACTIVITY))
        activity.finish()
    }

    companion object {
        const val ACTION_SIGN_UP = "com.brarilia.vpn.ui.authentication.SetupAccountActivity.ACTION_SIGN_UP"
    }
}
