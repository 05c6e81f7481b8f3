/*
 * Signs the user in by posting to Constants.URL + "/login/account" and, on success, opens
 * AfterLoginActivity with the entered username. The form checks both fields before makeRequest
 * posts them as JSON through a Volley queue, and while the request runs the form is hidden behind
 * a progress view. The KEEP_LOGGED checkbox and the login and password stored in the PREF
 * preferences are shared with AfterLoginActivity's logout. When the flag is on and both values are
 * non-empty, onCreate fills the fields and signs in at once.
 */
package com.dorvitra.nfctool.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.dorvitra.nfctool.R
import com.dorvitra.nfctool.utils.AppHelper
import com.dorvitra.nfctool.utils.Constants
import org.json.JSONObject

class SignInActivity : AppCompatActivity() {

    private var mUsername: EditText? = null
    private var mPassword: EditText? = null
    private var mSignInButton: TextView? = null
    private var mSignUp: TextView? = null
    private var mForgetPassword: TextView? = null
    private var mInstance: SignInActivity = this
    private var mBody: RelativeLayout? = null
    private var mProgress: RelativeLayout? = null
    private var mLoggedIn: CheckBox? = null
    private var mRequestQueue: RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
        mUsername = findViewById(R.id.mUsername)
        mPassword = findViewById(R.id.mPassword)
        mSignInButton = findViewById(R.id.mSignInButton)
        mSignUp = findViewById(R.id.mSignUp)
        mForgetPassword = findViewById(R.id.mForgetPassword)
        mBody = findViewById(R.id.mBody)
        mProgress = findViewById(R.id.mProgress)
        mLoggedIn = findViewById(R.id.mLoggedIn)
        supportActionBar?.hide()
        actionBar?.hide()
        mSignUp?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(this@SignInActivity, SignUpActivity::class.java)
                startActivity(intent)
            }
        })
        mSignInButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // TextUtils.isEmpty treats a null text, as from a missing view, the same as an
                // empty one.
                val usernameEntered = !TextUtils.isEmpty(mUsername?.text)
                val passwordEntered = !TextUtils.isEmpty(mPassword?.text)
                // Every mix of empty fields gets its own message; only both fields filled reaches
                // makeRequest.
                if (!usernameEntered && !passwordEntered) {
                    AppHelper.showErrorToast(mInstance, "Username and password are required fields")
                } else if (!usernameEntered && passwordEntered) {
                    AppHelper.showErrorToast(mInstance, "Username is required field")
                } else if (usernameEntered && !passwordEntered) {
                    AppHelper.showErrorToast(mInstance, "Password is required field")
                } else {
                    makeRequest()
                }
            }
        })
        mLoggedIn?.setOnCheckedChangeListener { _, checked ->
            val sharedPreferences: SharedPreferences = getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE)
            val prefsEditor = sharedPreferences.edit()
            prefsEditor.putBoolean(Constants.KEEP_LOGGED, checked)
            // Unchecking drops the saved credentials at once, while checking saves none, since
            // credentials are only written after a successful sign-in.
            if (!checked) prefsEditor.remove(Constants.USER_LOGIN).remove(Constants.USER_PASSWORD)
            prefsEditor.commit()
        }
        val sharedPreferences: SharedPreferences = getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE)
        val username = sharedPreferences.getString(Constants.USER_LOGIN, "")
        val password = sharedPreferences.getString(Constants.USER_PASSWORD, "")
        val logged = sharedPreferences.getBoolean(Constants.KEEP_LOGGED, false)
        // The listener is already attached, so it runs if this changes the box state: true only
        // rewrites KEEP_LOGGED, while false also removes the stored credentials, which the check
        // below would not use anyway.
        mLoggedIn?.isChecked = logged
        if (logged && username != "" && password != "") {
            mUsername?.setText(username)
            mPassword?.setText(password)
            makeRequest()
        }
    }

    private fun saveLoginPass() {
        val sharedPreferences: SharedPreferences = getSharedPreferences(Constants.PREF, Context.MODE_PRIVATE)
        val prefsEditor = sharedPreferences.edit()
        // Called only after a successful sign-in with the box checked, so the saved credentials
        // are ones the server accepted.
        prefsEditor.putString(Constants.USER_LOGIN, mUsername?.text?.toString())
        prefsEditor.putString(Constants.USER_PASSWORD, mPassword?.text?.toString())
        prefsEditor.commit()
    }

    private fun makeRequest() {
        // Hiding the form during the request keeps the button from being pressed again until a
        // listener restores it.
        mBody?.visibility = View.GONE
        mProgress?.visibility = View.VISIBLE
        // The queue is created on first use, reused by later attempts and stopped in onDestroy.
        val requestQueue = mRequestQueue ?: Volley.newRequestQueue(this).also { mRequestQueue = it }
        val url = Constants.URL + "/login/account"
        val jsonBody = JSONObject()
        jsonBody.put("login", mUsername?.text?.toString())
        jsonBody.put("password", mPassword?.text?.toString())
        val jsonRequest = JsonObjectRequest(
                Request.Method.POST, url, jsonBody,
                Response.Listener { response ->
                    mBody?.visibility = View.VISIBLE
                    mProgress?.visibility = View.GONE
                    // getString throws if "status" is missing, which lands in the catch and shows
                    // the same toast as any status other than "1".
                    try {
                        if (response.getString("status") == "1") {
                            if (mLoggedIn?.isChecked == true) {
                                saveLoginPass()
                            }
                            val intent = Intent(this@SignInActivity, AfterLoginActivity::class.java)
                            // The extra is always non-null, which the !! in AfterLoginActivity
                            // requires.
                            intent.putExtra("username", mUsername?.text?.toString() ?: "")
                            startActivity(intent)
                        } else {
                            AppHelper.showErrorToast(mInstance, "Error while try to sign in")
                        }
                    } catch (ex: Exception) {
                        Log.e("Error", ex.localizedMessage)
                        AppHelper.showErrorToast(mInstance, "Error while try to sign in")
                    }
                },
                Response.ErrorListener {
                    // Network or HTTP failures restore the form just as the success path does, so
                    // the user can retry.
                    mBody?.visibility = View.VISIBLE
                    mProgress?.visibility = View.GONE
                    Log.e("Error", "Error")
                    AppHelper.showErrorToast(mInstance, "Error while try to sign in")
                }
        )
        requestQueue.add(jsonRequest)
    }

    override fun onDestroy() {
        // Stopping the queue halts its dispatcher threads, so no further queued request is
        // processed after the activity is gone.
        mRequestQueue?.stop()
        super.onDestroy()
    }
}
