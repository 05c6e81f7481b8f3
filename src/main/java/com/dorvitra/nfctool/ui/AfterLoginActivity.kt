/*
 * Shows the signed-in home screen: a full-screen background image and three buttons that log out,
 * open MainActivity with the username, or open AboutActivity. It expects the "username" extra set
 * by SignInActivity and passes it on to MainActivity. Logging out blanks the stored credentials
 * and turns off KEEP_LOGGED, which stops SignInActivity's automatic sign-in, then finishes this
 * screen.
 */
package com.dorvitra.nfctool.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.dorvitra.nfctool.R
import com.dorvitra.nfctool.utils.Constants
import com.dorvitra.nfctool.utils.GlideApp

class AfterLoginActivity : AppCompatActivity() {

    private val mInstance = this
    private var mUsername = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        actionBar?.hide()
        // The extra is required: if it is absent, the !! throws and the activity fails to start.
        mUsername = intent.getStringExtra("username")!!
        setContentView(R.layout.activity_after_login)
        changeStatusBarColor()
        // Both Glide caches are disabled, so each creation decodes the drawable afresh rather than
        // keeping a copy in cache.
        GlideApp.with(this)
                .load(R.drawable.bg_image)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .skipMemoryCache(true)
                .into(findViewById<ImageView>(R.id.mBgImage))
        findViewById<LinearLayout>(R.id.mLogout)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val sharedPreferences: SharedPreferences = getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE)
                val prefsEditor = sharedPreferences.edit()
                // Blank credentials and a false KEEP_LOGGED each fail the check SignInActivity
                // makes before it signs in automatically.
                prefsEditor.putString(Constants.USER_LOGIN, "")
                prefsEditor.putString(Constants.USER_PASSWORD, "")
                prefsEditor.putBoolean(Constants.KEEP_LOGGED, false)
                // commit writes synchronously, so the cleared values are stored before the screen
                // closes.
                prefsEditor.commit()
                mInstance.finish()
            }
        })
        findViewById<LinearLayout>(R.id.mScan)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@AfterLoginActivity, MainActivity::class.java)
                intent.putExtra("username", mUsername)
                startActivity(intent)
            }
        })
        findViewById<LinearLayout>(R.id.mAbout)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@AfterLoginActivity, AboutActivity::class.java)
                startActivity(intent)
            }
        })
    }

    private fun changeStatusBarColor() {
        // statusBarColor exists from API 21, and it only takes effect once the translucent flag is
        // cleared and the window draws system bar backgrounds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window: Window = this.window
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorBlack)
        }
    }

}
