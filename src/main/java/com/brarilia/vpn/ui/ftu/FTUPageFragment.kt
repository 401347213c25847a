/*
 * Builds one onboarding page from two arguments: a page index that chooses the picture, title and
 * text, and a flag that marks the last page. Only the last page shows the start button. That
 * button marks the onboarding finished on FTUActivity, opens the main screen and closes the
 * onboarding.
 */
package com.brarilia.vpn.ui.ftu

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.brarilia.vpn.R
import com.brarilia.vpn.ui.main.Navigator

/**
 * One page of the onboarding: picture, title and text; the last page ends the onboarding and
 * goes on to the main screen.
 */
class FTUPageFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ftu_page, container, false)
        // The index picks the same position in IMAGES, TITLES and TEXTS, so it must be 0, 1 or 2;
        // for example, page 1 gives the security picture, title and text.
        val page = requireArguments().getInt(ARG_PAGE)
        view.findViewById<ImageView>(R.id.ftu_page_image).setImageResource(IMAGES[page])
        view.findViewById<TextView>(R.id.ftu_page_title).setText(TITLES[page])
        view.findViewById<TextView>(R.id.ftu_page_text).setText(TEXTS[page])
        val start = view.findViewById<TextView>(R.id.ftu_page_start)
        if (requireArguments().getBoolean(ARG_LAST)) {
            start.visibility = View.VISIBLE
            start.setOnClickListener {
                // The host activity must be FTUActivity, or this cast fails when the button is
                // clicked.
                val ftuActivity = requireActivity() as FTUActivity
                // Completion is recorded before the main screen starts, and the onboarding
                // activity then finishes, so it no longer sits on the back stack.
                ftuActivity.onFtuCompleted()
                startActivity(Navigator.getStartIntent(ftuActivity))
                ftuActivity.finish()
            }
        } else {
            start.visibility = View.GONE
        }
        return view
    }

    companion object {
        private const val ARG_PAGE = "page"
        private const val ARG_LAST = "last"
        private val IMAGES = intArrayOf(R.drawable.ftu_page_privacy, R.drawable.ftu_page_security, R.drawable.ftu_page_freedom)
        private val TITLES = intArrayOf(R.string.ftu_page_privacy_title, R.string.ftu_page_security_title, R.string.ftu_page_freedom_title)
        private val TEXTS = intArrayOf(R.string.ftu_page_privacy_text, R.string.ftu_page_security_text, R.string.ftu_page_freedom_text)

        fun newInstance(page: Int, last: Boolean): FTUPageFragment = FTUPageFragment().apply {
            arguments = Bundle().apply {
                putInt(ARG_PAGE, page)
                putBoolean(ARG_LAST, last)
            }
        }
    }
}
