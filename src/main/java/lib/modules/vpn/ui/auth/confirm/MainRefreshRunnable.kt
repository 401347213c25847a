package lib.modules.vpn.ui.auth.confirm

import android.os.Handler
import com.brarilia.vpn.ui.authentication.gdpr.ConfirmRegisteredEmailActivity

/**
 * Fetches the profile again every [delay] ms while the confirmation screen is in front.
 */
class MainRefreshRunnable(private val activity: ConfirmRegisteredEmailActivity, private val handler: Handler,
                          private val delay: Long) : Runnable {

    override fun run() {
        if (!activity.isPulling || activity.isFinishing) return
        activity.fetchUserData()
        handler.postDelayed(this, delay)
    }
}
