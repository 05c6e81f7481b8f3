/*
 * Collects a new account's name, email and password, checks them on the client, and posts them as
 * JSON to the registration endpoint through Volley. The sign-up button's click listener validates
 * the five fields and calls makeRequest only when they pass. makeRequest swaps the form for a
 * progress view until either Volley callback swaps it back. One request queue is created on the
 * first submission, reused for later ones and stopped in onDestroy. A reply whose status is "1"
 * closes the screen; every other outcome leaves the form in place with an error toast.
 */
package com.dorvitra.nfctool.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.dorvitra.nfctool.R
import com.dorvitra.nfctool.utils.AppHelper
import com.dorvitra.nfctool.utils.Constants

import org.json.JSONObject

class SignUpActivity : AppCompatActivity() {

    /**
     * Activity reference handed to AppHelper for the toasts shown from the click listener and the
     * Volley callbacks.
     */
    private val mInstance = this

    private var mSignUpButton: TextView? = null

    private var mFirstName : EditText? = null
    private var mLastName: EditText? = null
    private var mEmail : EditText? = null
    private var mPassword : EditText? = null
    private var mPasswordAgain : EditText? = null

    private var mProgress : RelativeLayout? = null
    private var mBody : RelativeLayout? = null
    /**
     * Stays null until the first makeRequest call, so opening and leaving the screen without
     * submitting creates no queue.
     */
    private var mRequestQueue : RequestQueue? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)
        supportActionBar?.hide()
        actionBar?.hide()

        mFirstName = findViewById(R.id.mFirstName)
        mLastName = findViewById(R.id.mLastName)
        mEmail = findViewById(R.id.mEmail)
        mSignUpButton = findViewById(R.id.mSignUpButton)

        mBody = findViewById(R.id.mBody)
        mProgress = findViewById(R.id.mProgress)

        mPassword = findViewById(R.id.mPassword)
        mPasswordAgain = findViewById(R.id.mPasswordAgain)


        mSignUpButton?.setOnClickListener {
            // okFlag becomes false if any of the five fields is empty; passwordFlag becomes true
            // only when both password fields hold the same text.
            var okFlag = true
            var passwordFlag = false
            if(TextUtils.isEmpty(mFirstName?.text)) okFlag = false
            if(TextUtils.isEmpty(mLastName?.text)) okFlag = false
            if(TextUtils.isEmpty(mEmail?.text)) okFlag = false
            if(TextUtils.isEmpty(mPassword?.text)) okFlag = false
            if(TextUtils.isEmpty(mPasswordAgain?.text)) okFlag = false

            // The string comparison is exact and case-sensitive, so "abc" against "Abc" leaves
            // passwordFlag false.
            if(mPasswordAgain?.text?.toString() == mPassword?.text?.toString()) {
                passwordFlag = true
            }


            if(okFlag && passwordFlag) {
                makeRequest()
            } else {
                // The failing combination picks the message: filled fields with passwords "abc"
                // and "abd" give only the mismatch toast, and an empty first name with matching
                // passwords gives only the required-fields toast.
                if(okFlag && !passwordFlag) {
                    // Passwords does not match
                    AppHelper.showErrorToast(mInstance, "Password fields content does not match!")
                } else if(!okFlag && passwordFlag) {
                    // fields required
                    AppHelper.showErrorToast(mInstance, "All fields are required")
                } else {
                    // Reached when a field is empty and the passwords also differ, so both
                    // problems are reported as two toasts in a row.
                    AppHelper.showErrorToast(mInstance, "All fields are required")
                    AppHelper.showErrorToast(mInstance, "Passwords doesn't match!")
                }
            }
        }
    }

    private fun makeRequest() {
        // Both Volley listeners below undo these two visibility changes, so the form comes back
        // whatever the outcome of the request.
        mBody?.visibility = View.GONE
        mProgress?.visibility = View.VISIBLE
        // Reuses the stored queue, or creates one and stores it so that later submissions share it
        // and onDestroy can stop it.
        val queue = mRequestQueue ?: Volley.newRequestQueue(this).also { mRequestQueue = it }
        val URL = Constants.URL + "/register/account"
        val postData = JSONObject()
        // Only the first password field is sent; the repeat field serves only the match check in
        // the click listener.
        postData.put("firstName", mFirstName?.text?.toString())
        postData.put("lastName", mLastName?.text?.toString())
        postData.put("email", mEmail?.text?.toString())
        postData.put("password", mPassword?.text?.toString())
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, URL, postData,
            Response.Listener { response ->
                mBody?.visibility = View.VISIBLE
                mProgress?.visibility = View.GONE
                // A missing "status" key throws here; it is logged and shown as the error toast.
                try {
                    // Success is the string "1"; any other status value shows the error toast and
                    // keeps the activity open for another try.
                    if(response.getString("status") == "1") {
                        AppHelper.showToast(mInstance, "Your account successfully created!")
                        finishActivity()
                    } else {
                        AppHelper.showErrorToast(mInstance, "Error while try to register new account")
                    }
                } catch (e : Exception) {
                    Log.e("Error", e.localizedMessage)
                    AppHelper.showErrorToast(mInstance, "Error while try to register new account")
                }
            },

            Response.ErrorListener { _: VolleyError? ->
                mBody?.visibility = View.VISIBLE
                mProgress?.visibility = View.GONE
                // Network and HTTP failures restore the form, log and show the error toast.
                Log.e("Error","Error")
                AppHelper.showErrorToast(mInstance, "Error while try to register new account")
            }
        )

        // Adding returns at once; Volley later calls one of the two listeners on the main thread.
        queue.add(jsonObjectRequest)
    }

    override fun onDestroy() {
        // Stops the queue's dispatch threads when the screen goes away; the safe call skips this
        // when nothing was ever submitted.
        mRequestQueue?.stop()
        super.onDestroy()
    }

    private fun finishActivity() {
        finish()
    }
}
