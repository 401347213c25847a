package com.brarilia.common.ui.dialogs

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.fragment.app.FragmentManager

import com.brarilia.common.R
import com.brarilia.common.ui.dialogs.utils.ScaleRatingBar

import de.greenrobot.event.EventBus

import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.info

/**
 * This class represents a rating dialog that is shown to the app's user asking to rate the app.
 * The user's choice is posted as a [RatingUpdatedEvent] on the default EventBus.
 * This will be dismissed when user presses the back button.
 */

class RateMeDialog : AppCompatDialogFragment(), AnkoLogger {


	private var submitText: String = ""
	private var notnowText: String = ""
	private var dialogueTitle: String = ""
	private var description: String = ""
	private var buttonColor: Int? = null
	private var buttonTextColor: Int? = null
	private var iconRes: Int = -1
	private var dontShowagainTxt: String? = null
	private var startingRating: Float = 5f
	private var rating: Float = 5f


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
		// A transparent window background lets only the layout's own shape show.
		dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        submitText = arguments?.getString(EXTRA_ACTION) ?: ""
        notnowText = arguments?.getString(NOTNOW_ACTION) ?: ""
        dialogueTitle = arguments?.getString(EXTRA_TITLE) ?: ""
        description = arguments?.getString(EXTRA_DESCRIPTION) ?: ""
        // getInt returns 0 for a missing key and 0 is a valid color, so the key's presence decides
        // whether a custom color is applied.
        if (arguments?.containsKey(EXTRA_BUTTONCOLOR) == true) {
            buttonColor = arguments?.getInt(EXTRA_BUTTONCOLOR)
        }

        // -1 means no icon; the icon view is shown only for another value.
        iconRes = arguments?.getInt(EXTRA_ICON, -1) ?: -1
        if (arguments?.containsKey(EXTRA_BUTTON_TEXT_COLOR) == true) {
            buttonTextColor = arguments?.getInt(EXTRA_BUTTON_TEXT_COLOR)
        }
        if (arguments?.containsKey(DONT_SHOW_AGAIN) == true) {
            dontShowagainTxt = arguments?.getString(DONT_SHOW_AGAIN)
        }
        // Bundle.getFloat returns 0f when the key is absent, so 5f applies only when no arguments
        // are set at all.
        startingRating = arguments?.getFloat(STARTING_RATING) ?: 5f
        rating = startingRating

	    // FLAG_NOT_TOUCH_MODAL passes touches outside the dialog to the windows behind it, and
	    // FLAG_WATCH_OUTSIDE_TOUCH reports them to this window as outside events.
	    dialog?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        )
	    dialog?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
            WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        )

	    return inflater.inflate(R.layout.dialog_rate_me_layout, container, false)
    }

    override fun show(manager: FragmentManager, tag: String?) {
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // commitAllowingStateLoss lets the dialog be shown even after the host has saved its
        // state, at the cost of the dialog not being restored.
        ft.commitAllowingStateLoss()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.title).text = dialogueTitle

        view.findViewById<TextView>(R.id.desc).text = description

        val btn = view.findViewById<Button>(R.id.submitBtn)
        btn.text = submitText

        view.findViewById<TextView>(R.id.notnowBtn).text = notnowText

        // The checkbox and its label appear only when a text was passed; otherwise the checkbox
        // stays unchecked in the posted event.
        if (dontShowagainTxt != null) {
            view.findViewById<CheckBox>(R.id.dontShowCheckbox).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dontShowTxt).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.dontShowTxt).text = dontShowagainTxt
        }

        if (iconRes != -1) {
            view.findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
            view.findViewById<ImageView>(R.id.icon).visibility = View.VISIBLE
        }

        view.findViewById<ScaleRatingBar>(R.id.scaleRatingBar).rating = startingRating
        view.findViewById<ScaleRatingBar>(R.id.scaleRatingBar).setOnRatingChangeListener { _, newRating ->
            info("rating=$newRating")
            rating = newRating
        }

        // SRC_IN recolors the drawable while keeping its shape; nothing happens when the
        // background is not a GradientDrawable.
        buttonColor?.let {
            (view.findViewById<Button>(R.id.submitBtn)
                .background as? GradientDrawable)?.colorFilter =
                PorterDuffColorFilter(it, PorterDuff.Mode.SRC_IN)
        }

        view.findViewById<Button>(R.id.submitBtn).setOnClickListener {
            Log.d("Rating","rating is $rating")
            dialog?.dismiss()
            // The rating is truncated to an Int, so 3.5 stars is posted as 3.
            EventBus.getDefault().post(RatingUpdatedEvent(response = rating.toInt()))
        }

        buttonTextColor?.let {
            (view.findViewById<Button>(R.id.submitBtn)).setTextColor(it)
        }

        view.findViewById<TextView>(R.id.notnowBtn).setOnClickListener {
            // Not now also posts response 0, but with notNow set and the checkbox state, so
            // listeners can tell it apart from back.
            dialog?.dismiss()
            EventBus.getDefault().post(
                RatingUpdatedEvent(
                    response = 0, notNow = true, dontShowAgain = view.findViewById<CheckBox>(
                        R.id.dontShowCheckbox
                    ).isChecked
                )
            )

        }

        // Outside touches never cancel the dialog, so every close goes through a button or back
        // and posts an event.
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.setOnKeyListener { _, keyCode, event ->
            if(keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                dialog?.dismiss()
                EventBus.getDefault().post(RatingUpdatedEvent(response = 0))
            }
            // Returning false leaves the back key to the dialog's default handling after the event
            // is posted.
            false
        }
    }
    companion object {

	    /**
	     * response is 0 for back and not now, and the truncated star count for submit.
	     */
	    data class RatingUpdatedEvent(
            val response: Int,
            val notNow: Boolean = false,
            val dontShowAgain: Boolean = false
        )

        val EXTRA_ACTION = "action_extra"
        val NOTNOW_ACTION = "notnow_action"
        val EXTRA_TITLE = "title_extra"
        val EXTRA_DESCRIPTION = "description_extra"
        val EXTRA_BUTTONCOLOR = "buttonColor_extra"
        val EXTRA_BUTTON_TEXT_COLOR = "buttonTextColor_extra"
        val EXTRA_ICON = "icon_extra"
        val DONT_SHOW_AGAIN = "dont_show_again"
        val STARTING_RATING = "starting rating"

        /**
         * This method displays the rate me dialog with the given parameters. The user's choice is
         * posted as a [RatingUpdatedEvent] on the default EventBus.
         * @param supportFragmentManager the fragment manager that handles the dialog
         * @param title is the title of the dialog
         * @param description the Description of the dialog
         * @param submitText the text of the "yes" button
         * @param notNowText the text of the "no" button
         * @param buttonTextColor the text color for the submit button
         * @param dontShowAgainTxt the text for the "do not show again" check box, if it is null do not show the option.
         * @param buttonColor is the color of the submit button
         * @param iconRes is the icon id
         * @param startingRating is the intial rating when the dialog is shown.
         */

        @JvmStatic
        fun showRateMeDialog(
            supportFragmentManager: FragmentManager,
            title: String,
            description: String,
            submitText: String,
            notNowText: String,
            buttonColor: Int? = null,
            buttonTextColor: Int? = null,
            @DrawableRes iconRes: Int = -1,
            dontShowAgainTxt: String? = null,
            startingRating: Float? = 5f
        ) {
            // Settings travel in the arguments Bundle so they survive fragment recreation.
            val dialog = RateMeDialog()
            val arg = Bundle().apply {
                putString(EXTRA_TITLE, title)
                putString(EXTRA_DESCRIPTION, description)
                putString(EXTRA_ACTION, submitText)
                putString(NOTNOW_ACTION, notNowText)
                buttonColor?.let { putInt(EXTRA_BUTTONCOLOR, it) }
                putInt(EXTRA_ICON, iconRes)
                buttonTextColor?.let { putInt(EXTRA_BUTTON_TEXT_COLOR, it) }
                dontShowAgainTxt?.let { putString(DONT_SHOW_AGAIN, it) }
                startingRating?.let { putFloat(STARTING_RATING, it) }
            }
            dialog.arguments = arg
            dialog.show(supportFragmentManager, "rateMe")
        }
    }


}
