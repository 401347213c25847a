/*
 * Lists the stored network names from WifiDatabaseProvider sorted by name, adds a typed name
 * through ActivationHelper and deletes a row when it is tapped. After each add or delete the
 * provider is queried again and the adapter swaps in the new cursor.
 */
package com.brarilia.vpn.wifimanagement.ui

import android.content.ContentUris
import android.database.Cursor
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import androidx.appcompat.app.AppCompatActivity
import app.modules.vpn.wifi.ActivationHelper
import com.brarilia.vpn.R
import com.brarilia.vpn.wifimanagement.WifiDatabaseProvider
import com.brarilia.vpn.wifimanagement.WifiManagementDbHelper

/**
 * The Wi-Fi networks the user trusts (no autoconnect offer is made on them): a network is added by
 * its name and removed by tapping it.
 */
class WifiManagementActivity : AppCompatActivity() {

    private lateinit var adapter: SimpleCursorAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.wifi_management_title)
        setContentView(R.layout.activity_wifi_management)
        val list = findViewById<ListView>(R.id.wifi_list)
        // Each row's text comes from the ssid column, and the row's _id becomes the item id.
        adapter = SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, query(),
            arrayOf(WifiManagementDbHelper.WifiManagementListTable.COLUMN_SSID), intArrayOf(android.R.id.text1), 0)
        list.adapter = adapter
        // The id given to the listener is the row's _id. Appended to the content URI, it deletes
        // only that row.
        list.setOnItemClickListener { _, _, _, id ->
            contentResolver.delete(ContentUris.withAppendedId(WifiDatabaseProvider.getContentUri(), id), null, null)
            adapter.changeCursor(query())
        }
        val input = findViewById<EditText>(R.id.wifi_ssid_input)
        findViewById<View>(R.id.wifi_add_button).setOnClickListener {
            // Spaces around the typed name are trimmed before it is stored.
            ActivationHelper().addTrustedWifi(input.text.toString().trim())
            input.text.clear()
            // changeCursor closes the previous cursor, so each refresh leaves one cursor open.
            adapter.changeCursor(query())
        }
    }

    private fun query(): Cursor? = contentResolver.query(WifiDatabaseProvider.getContentUri(), null, null, null,
        WifiManagementDbHelper.WifiManagementListTable.COLUMN_SSID)

    override fun onDestroy() {
        // Passing null closes the last cursor before the activity is destroyed.
        adapter.changeCursor(null)
        super.onDestroy()
    }
}
