package com.brarilia.vpn.util

import android.content.Context
import android.preference.PreferenceManager

class ThemeHelper {

    companion object {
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
