/*
 * Robolectric test of WifiManagementActivity: a network added through ActivationHelper before
 * launch is listed, a typed one is added to the list, and clicking a row removes it.
 */
package com.brarilia.vpn.wifimanagement.ui

import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.modules.vpn.wifi.ActivationHelper
import com.brarilia.vpn.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The trusted Wi-Fi list over WifiDatabaseProvider. */
@RunWith(RobolectricTestRunner::class)
class WifiManagementActivityTest {

    private fun names(list: ListView): List<String> {
        // populateItems makes the list create its row views, so childCount and getChildAt see
        // them.
        shadowOf(list).populateItems()
        return (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun listsAddsAndRemovesTrustedNetworks() {
        ActivationHelper().addTrustedWifi("Home")
        val activity = Robolectric.buildActivity(WifiManagementActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.wifi_list)
        assertEquals(listOf("Home"), names(list))

        activity.findViewById<EditText>(R.id.wifi_ssid_input).setText("Cafe")
        activity.findViewById<android.view.View>(R.id.wifi_add_button).performClick()
        assertEquals(listOf("Cafe", "Home"), names(list))

        // Position 1 is Home, so the click removes that network and leaves Cafe.
        shadowOf(list).performItemClick(1)
        assertEquals(listOf("Cafe"), names(list))
    }
}
