package com.brarilia.common.utils

import android.app.Activity
import android.app.ProgressDialog

/**
 * One indeterminate progress dialog over an activity, shown with a message and dismissed once.
 */
class ProgressDialogUtil(private val activity: Activity) {

    private var dialog: ProgressDialog? = null

    fun show(message: String) {
        if (activity.isFinishing) return
        val current = dialog ?: ProgressDialog(activity).also {
            it.isIndeterminate = true
            it.setCancelable(false)
            dialog = it
        }
        current.setMessage(message)
        current.show()
    }

    fun dismiss() {
        dialog?.let { if (it.isShowing) it.dismiss() }
        dialog = null
    }
}
