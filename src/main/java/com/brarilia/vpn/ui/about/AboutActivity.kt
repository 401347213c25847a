/*
 * Builds the about screen in code on the shared info-list layout. It shows the app name in 20sp
 * text, then a version line filled from BuildConfig.VERSION_NAME in 16sp text.
 */
package com.brarilia.vpn.ui.about

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brarilia.vpn.BuildConfig
import com.brarilia.vpn.R

/**
 * About the app: its name and version.
 */
class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.drawer_about)
        setContentView(R.layout.activity_info_list)
        // info_lines is the container the two text lines are appended to, in that order.
        val lines = findViewById<LinearLayout>(R.id.info_lines)
        lines.addView(TextView(this).apply { setText(R.string.app_name); textSize = 20f })
        lines.addView(TextView(this).apply { text = getString(R.string.about_version, BuildConfig.VERSION_NAME); textSize = 16f })
    }
}
