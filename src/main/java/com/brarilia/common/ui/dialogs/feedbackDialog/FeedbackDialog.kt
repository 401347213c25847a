/*
 * Shows a two-button dialog with a title, a description, an optional icon and replaceable button
 * backgrounds, then reports which button was chosen. showFeedbackDialog puts the texts and
 * resource ids into an arguments bundle, attaches the listener and adds the fragment. onCreateView
 * then copies the bundle into fields and sets up the window, and onViewCreated binds those fields
 * to the inflated views and wires the clicks. The submit button, the not-now button and the back
 * key each dismiss the dialog first and then call the listener: true for submit, false for the
 * other two.
 */
package com.brarilia.common.ui.dialogs.feedbackDialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager
import com.brarilia.common.R
import org.jetbrains.anko.AnkoLogger

/**
 * Values come from the arguments bundle built by showFeedbackDialog; the listener is assigned
 * directly on the instance, so a dialog the system restores (after a rotation, say) has none and
 * its buttons only close it.
 */
class FeedbackDialog : AppCompatDialogFragment(), AnkoLogger {

    private lateinit var description: String
    private lateinit var submitText: String
    private lateinit var notnowText: String
    private lateinit var dialogueTitle: String
    private var actionListener: ActionListener? = null
    /**
     * -1 means no icon; the icon view is set and made visible only for another value.
     */
    private var iconRes: Int = -1
    /**
     * Default backgrounds, kept when the bundle has no override for a button.
     */
    private var submitButton = R.drawable.feedback_accept_btn
    private var notNowButton = R.drawable.feedback_cancel_btn

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val window = dialog?.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        submitText = arguments?.getString(EXTRA_ACTION) ?: ""
        notnowText = arguments?.getString(NOTNOW_ACTION) ?: ""
        dialogueTitle = arguments?.getString(EXTRA_TITLE) ?: ""
        description = arguments?.getString(EXTRA_DESCRIPTION) ?: ""
        // The elvis covers a null arguments bundle; getInt already yields -1 for a missing key.
        iconRes = arguments?.getInt(EXTRA_ICON, -1) ?: -1
        // containsKey is needed because showFeedbackDialog stores these keys only for non-null
        // ids, and a bare getInt would return 0 for a missing key instead of keeping the default.
        if (arguments?.containsKey(EXTRA_SUBMIT_BTN) == true) {
            submitButton = arguments?.getInt(EXTRA_SUBMIT_BTN) ?: submitButton
        }
        if (arguments?.containsKey(EXTRA_NOTNOW_BTN) == true) {
            notNowButton = arguments?.getInt(EXTRA_NOTNOW_BTN) ?: notNowButton
        }
        // NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it, and
        // WATCH_OUTSIDE_TOUCH still reports them here. Together with
        // setCanceledOnTouchOutside(false), an outside touch does not close the dialog.
        window?.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        window?.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)
        return inflater.inflate(R.layout.dialog_feedback_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val fbTitle = view.findViewById<TextView>(R.id.fbTitle)
        val fbDesc = view.findViewById<TextView>(R.id.fbDesc)
        val fbSubmitBtn = view.findViewById<TextView>(R.id.fbSubmitBtn)
        val fbNotnowBtn = view.findViewById<TextView>(R.id.fbNotnowBtn)
        val fbIcon = view.findViewById<ImageView>(R.id.fbIcon)
        fbTitle.text = dialogueTitle
        fbDesc.text = description
        fbSubmitBtn.text = submitText
        fbNotnowBtn.text = notnowText
        fbSubmitBtn.setBackgroundResource(submitButton)
        fbNotnowBtn.setBackgroundResource(notNowButton)

        if (iconRes != -1){
            fbIcon.setImageResource(iconRes)
            fbIcon.visibility = View.VISIBLE
        }

        fbSubmitBtn.setOnClickListener {
            // Dismisses before notifying, so a listener that opens another screen does not find
            // this dialog still showing.
            dialog?.dismiss()
            actionListener?.onAction(true)
        }
        fbNotnowBtn.setOnClickListener {
            dialog?.dismiss()
            actionListener?.onAction(false)
        }
        dialog?.setCanceledOnTouchOutside(false)
        // Answers on the back key's release only, once per press; returning false leaves each
        // event unconsumed.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dialog?.dismiss()
                actionListener?.onAction(false)
            }
            false
        }
    }

    /**
     * commitAllowingStateLoss lets the dialog be shown even after the host has saved its state,
     * without throwing. The price is that the add can be lost if that state is later restored.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }


    companion object {
        const val EXTRA_TITLE = "title_extra"
        const val EXTRA_DESCRIPTION = "description_extra"
        const val EXTRA_ACTION = "action_extra"
        const val NOTNOW_ACTION = "notnow_action"
        const val EXTRA_ICON = "icon_extra"
        const val EXTRA_SUBMIT_BTN = "submit_btn_extra"
        const val EXTRA_NOTNOW_BTN = "notNow_btn_extra"

        @JvmStatic
        fun showFeedbackDialog(supportFragmentManager: FragmentManager,
                               title: String,
                               description: String,
                               submitText: String,
                               notNowText: String,
                               iconRes: Int = -1,
                               actionListener: ActionListener,
                               submitBtn: Int? = null,
                               notNowBtn: Int? = null
        ) {
            val frag = FeedbackDialog()
            // The listener lives only on this instance, not in the bundle.
            frag.actionListener = actionListener

            val args = Bundle()
            args.putString(EXTRA_TITLE, title)
            args.putString(EXTRA_DESCRIPTION, description)
            args.putString(EXTRA_ACTION, submitText)
            args.putString(NOTNOW_ACTION, notNowText)
            if (submitBtn != null)
                args.putInt(EXTRA_SUBMIT_BTN, submitBtn)
            if (notNowBtn != null)
                args.putInt(EXTRA_NOTNOW_BTN, notNowBtn)
            // Always stored, so the reader sees -1 when no icon was given.
            args.putInt(EXTRA_ICON, iconRes)

            frag.arguments = args
            frag.show(supportFragmentManager, "feedback")
        }
    }

    /**
     * onAction receives true from the submit button and false from the not-now button or the back
     * key.
     */
    interface ActionListener {
        fun onAction(showFedback: Boolean)
    }
}
