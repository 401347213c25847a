package com.brarilia.common.ui

import android.app.Activity
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brarilia.common.R

/**
 * Builds the navigation drawer of a screen: an optional header (profile picture, name, email, logo),
 * one row per added item with a divider between rows, and the upgrade button. A click on a row
 * reaches the activity (a [DrawerClickListener]) with the row's index in the order the items were
 * added; a click on the upgrade button reaches it with the button's view id.
 */
class DrawerBuilder(private val activity: Activity) {

    interface DrawerClickListener {
        fun onDrawerClickListener(view: View, itemRes: Int)
    }

    private class Item(@DrawableRes val icon: Int, @StringRes val label: Int)

    private val items = mutableListOf<Item>()
    private var header = false
    private var logo = false
    private var name: String = ""
    private var email: String = ""

    /** The drawer's root view, made by [build]. */
    val mainLayout: View = LayoutInflater.from(activity).inflate(R.layout.common_drawer, null, false)

    /** The rows of the drawer: items and dividers, in order. */
    val contextLayout: ViewGroup = mainLayout.findViewById(R.id.drawer_items)

    fun withHeader(): DrawerBuilder {
        header = true
        return this
    }

    fun withLogo(): DrawerBuilder {
        logo = true
        return this
    }

    fun addItem(@DrawableRes icon: Int, @StringRes label: Int) {
        items.add(Item(icon, label))
    }

    fun setProfilePicture(picture: Bitmap?) {
        mainLayout.findViewById<ImageView>(R.id.drawer_profile_picture).setImageBitmap(picture)
    }

    fun setDefaultProfilePicture() {
        mainLayout.findViewById<ImageView>(R.id.drawer_profile_picture).setImageResource(R.drawable.drawer_default_profile)
    }

    fun setName(name: String) {
        this.name = name
        mainLayout.findViewById<TextView>(R.id.drawer_name).text = name
    }

    fun setEmail(email: String) {
        this.email = email
        mainLayout.findViewById<TextView>(R.id.drawer_email).text = email
    }

    /** Makes the rows of the added items and shows the upgrade button. */
    fun build() {
        val inflater = LayoutInflater.from(activity)
        contextLayout.removeAllViews()
        items.forEachIndexed { index, item ->
            if (index > 0) contextLayout.addView(inflater.inflate(R.layout.common_drawer_divider, contextLayout, false))
            val row = inflater.inflate(R.layout.common_drawer_item, contextLayout, false)
            row.findViewById<ImageView>(R.id.icon).setImageResource(item.icon)
            row.findViewById<TextView>(R.id.label).setText(item.label)
            row.setOnClickListener { click(it, index) }
            contextLayout.addView(row)
        }
        mainLayout.findViewById<View>(R.id.upgrade_button).setOnClickListener { click(it, R.id.upgrade_button) }
        setUpgradeVisible(true)
    }

    private fun click(view: View, itemRes: Int) {
        (activity as? DrawerClickListener)?.onDrawerClickListener(view, itemRes)
    }

    /** Puts the drawer into [container], in place of what it held. */
    fun attachTo(container: ViewGroup) {
        (mainLayout.parent as? ViewGroup)?.removeView(mainLayout)
        container.removeAllViews()
        container.addView(mainLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** Hides the header parts that were not asked for or hold nothing. */
    fun hideUnusedItems() {
        mainLayout.findViewById<View>(R.id.drawer_header).visibility = if (header) View.VISIBLE else View.GONE
        mainLayout.findViewById<View>(R.id.drawer_logo).visibility = if (logo) View.VISIBLE else View.GONE
        mainLayout.findViewById<View>(R.id.drawer_name).visibility = if (name.isEmpty()) View.GONE else View.VISIBLE
        mainLayout.findViewById<View>(R.id.drawer_email).visibility = if (email.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setUpgradeVisible(visible: Boolean) {
        mainLayout.findViewById<View>(R.id.upgrade_button).visibility = if (visible) View.VISIBLE else View.GONE
    }
}
