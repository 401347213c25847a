package com.brarilia.vpn.wifimanagement.ui

import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleCursorAdapter
import androidx.appcompat.app.AppCompatActivity
import com.brarilia.vpn.R
import com.brarilia.vpn.wifimanagement.WifiDatabaseProvider
import com.brarilia.vpn.wifimanagement.WifiManagementDbHelper

/**
 * The Wi-Fi networks the user trusts (no autoconnect offer is made on them).
 */
class WifiManagementActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.wifi_management_title)
        val list = ListView(this)
        val cursor = contentResolver.query(WifiDatabaseProvider.getContentUri(), null, null, null,
            WifiManagementDbHelper.WifiManagementListTable.COLUMN_SSID)
        list.adapter = SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, cursor,
            arrayOf(WifiManagementDbHelper.WifiManagementListTable.COLUMN_SSID), intArrayOf(android.R.id.text1), 0)
        setContentView(list)
    }
}
