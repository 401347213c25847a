package com.brarilia.vpn.util

import android.content.Context
import android.preference.PreferenceManager
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import com.android.volley.VolleyError
import com.brarilia.oauth2.controller.OAuthController
import com.brarilia.oauth2.model.listener.AuthenticationListener
import com.brarilia.oauth2.model.listener.UserCreationListener
import com.brarilia.oauth2.utils.DeviceInfo
import com.brarilia.vpn.R
import com.brarilia.vpn.eventbus.LoginSuccess
import com.brarilia.vpn.util.auth.SessionStore
import de.greenrobot.event.EventBus
import org.json.JSONObject
import timber.log.Timber

class ThemeHelper {

    /**
     * Logs in with the one-time token of the install referrer. It needs the anonymous session of
     * the OAuth start; once the user is fetched, LoginSuccess is posted.
     */
    fun autoLogin(context: Context, referralToken: String) {
        if (SessionStore.getAnonymousAccessToken().isEmpty()) {
            Timber.w("auto-login waits for the anonymous session")
            return
        }
        OAuthController(SessionStore).autoLogin(referralToken, DeviceInfo.isTablet(context), object : AuthenticationListener {
            override fun onAuthSuccess() {
                Timber.d("auto-login: device ready")
            }

            override fun onAuthError(error: VolleyError) {
                Timber.w(error, "auto-login failed")
            }
        }, object : UserCreationListener {
            override fun onUserCreationSuccess(userDataResponse: JSONObject?) {
                EventBus.getDefault().post(LoginSuccess())
            }

            override fun onUserCreationError(error: VolleyError?) {
                Timber.w(error, "auto-login: no user")
            }
        })
    }

    companion object {
        /** A colour of the app's resources. */
        fun getThemeColor(context: Context, @ColorRes color: Int): Int = ContextCompat.getColor(context, color)

        /** Gives [context] the Pro theme or the standard one, as the last ProUtils.initialize found. */
        fun applyTheme(context: Context) {
            context.setTheme(if (ProUtils.isPro) R.style.Pro_AppTheme else R.style.AppTheme)
        }

        const val KEY_REMINDER_POSTPONED = "vpn_not_used_reminder_postponed"
        const val POSTPONE_DAYS = 3L

        /** The "VPN not used" reminder shows unless the user postponed it. */
        fun shouldShowReminder(context: Context): Boolean =
            !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_REMINDER_POSTPONED, false)

        /** Days without VPN use before the reminder shows. */
        fun getPostponeDays(): Long = POSTPONE_DAYS

        /** Lifts a postponement, so the next alarm can show the reminder again. */
        fun resetReminder(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_REMINDER_POSTPONED).apply()
        }
    }
}
