package com.fast.fileshare.activity

import android.os.Bundle
import android.widget.TextView
import com.fast.fileshare.R

/**
 * Shows the app's name and version.
 */
class AboutActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<TextView>(R.id.appVersion).text =
            "Version " + packageManager.getPackageInfo(packageName, 0).versionName
    }
}
