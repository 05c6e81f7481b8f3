/*
 * Shows the About screen with no action bar and fills the version view with the version string,
 * formatted from the build's version name.
 */
package com.dorvitra.nfctool.ui

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.dorvitra.nfctool.BuildConfig
import com.dorvitra.nfctool.R

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        // Both the AppCompat bar and the framework bar are hidden, and the safe calls skip
        // whichever one is absent.
        supportActionBar?.hide()
        actionBar?.hide()
        findViewById<TextView>(R.id.mVersion)?.text = getString(R.string.version, BuildConfig.VERSION_NAME)
    }
}
