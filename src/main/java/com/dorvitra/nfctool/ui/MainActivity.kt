/*
 * Reads NFC tags through foreground dispatch, reports each scan to a server with the user and last
 * known location, and writes a new timestamp back to tags that already hold one. onResume turns
 * dispatch on, and each tag arrives through onNewIntent. resolveIntent takes the tag id and stored
 * text and either shows them (scan-only mode) or calls makeRequest, whose Volley reply shows one
 * of three result layouts. For a tag with an older time, the reply also triggers a tag write and a
 * second request. The mIsAllowed flag, reset by mTimer after three seconds, lets only one tag
 * through per window; mTimer and mRequestQueue are created lazily and released in onDestroy.
 */
package com.dorvitra.nfctool.ui

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SwitchCompat

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.dorvitra.nfctool.R
import com.dorvitra.nfctool.model.Product
import com.dorvitra.nfctool.parser.NdefMessageParser
import com.dorvitra.nfctool.record.ParsedNdefRecord
import com.dorvitra.nfctool.utils.Base64Util
import com.dorvitra.nfctool.utils.Constants
import com.dorvitra.nfctool.utils.CurrentLocationManager
import com.dorvitra.nfctool.utils.GlideApp
import com.dorvitra.nfctool.utils.Utils
import com.dorvitra.nfctool.writer.NdfWriter

import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import org.json.JSONObject

class MainActivity : Activity() {
    private var mNfcAdapter: NfcAdapter? = null
    private var mText: TextView? = null
    private var mContext: Context? = null
    private var mWriteNFC: NdfWriter? = null
    /**
     * Set by the scan-only switch; while true, resolveIntent only displays the tag id or stored
     * text and neither posts to the server nor writes the tag.
     */
    private var mIsScanOnly = false
    private var mPendingIntent: PendingIntent? = null
    /**
     * Read from the "username" extra at creation, empty when absent, and sent as the "email" field
     * of every request.
     */
    private var mUsername = ""
    private val mInstance = this
    private var mCurrentLocationManager: CurrentLocationManager? = null
    /**
     * Refreshed on each resume; makeRequest reads its "longitude" and "latitude" strings and sends
     * 0 for both while it is null.
     */
    private var mLastKnownLocation: JSONObject? = null
    /**
     * Gate checked at the top of resolveIntent: cleared after each accepted intent and set again
     * on the main thread 3000 ms later, so a tag held against the device is handled once per three
     * seconds rather than on every dispatch.
     */
    var mIsAllowed = true
    /**
     * Created on the first accepted intent; it also carries the 4000 ms delay scheduled by
     * showProduct.
     */
    private var mTimer: Timer? = null
    /**
     * Filled by Gson from the latest product reply and read when ProductActivity is opened.
     */
    private var mProduct: Product? = null
    private var mRequestQueue: RequestQueue? = null
    /**
     * Keeps the NFC settings screen from reopening on every resume while NFC stays off.
     */
    private var mNfcSettingsShown = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mContext = applicationContext

        mUsername = intent?.getStringExtra("username") ?: ""

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this)
        mText = findViewById<TextView>(R.id.text)
        mWriteNFC = NdfWriter(applicationContext)

        GlideApp.with(mContext!!)
            .asGif()
            .load(R.drawable.loading)
            .into(findViewById<ImageView>(R.id.mLogo))
        findViewById<ImageView>(R.id.mCloseErrorButton)?.setOnClickListener {
            hideErrorLayout()
        }
        findViewById<ImageView>(R.id.mCloseSuccessButton)?.setOnClickListener {
            hideSuccessLayout()
        }
        findViewById<ImageView>(R.id.mCloseNotFoundButton)?.setOnClickListener {
            hideNotFoundLayout()
        }
        if (NfcAdapter.getDefaultAdapter(this) == null) {
            Toast.makeText(this, "This device doesn't support NFC.", Toast.LENGTH_LONG).show()
        }
        // SINGLE_TOP makes dispatched tags reach onNewIntent of this running screen instead of
        // starting a new one.
        mPendingIntent = PendingIntent.getActivity(
            this, 0, Intent(this, javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0
        )
        mCurrentLocationManager = CurrentLocationManager(mContext, this)
        findViewById<SwitchCompat>(R.id.mOnlyScanSwitch)?.setOnCheckedChangeListener { _, isChecked ->
            mIsScanOnly = isChecked
        }
    }

    override fun onResume() {
        super.onResume()
        mLastKnownLocation = mCurrentLocationManager?.getCurrentLocation()
        mLastKnownLocation = mCurrentLocationManager?.getCurrentLocation()
        mLastKnownLocation = mCurrentLocationManager?.getCurrentLocation()
        // Dispatch is enabled on every resume because onPause turns it off.
        enableNFCReader(true)
    }

    // onResume starts both again.
    override fun onPause() {
        super.onPause()
        mNfcAdapter?.disableForegroundDispatch(this)
        mCurrentLocationManager?.removeUpdates()
    }

    /**
     * Stopping the queue and cancelling the timer discards queued requests and scheduled tasks,
     * including the gate reset and the delayed product screen.
     */
    override fun onDestroy() {
        mRequestQueue?.stop()
        mTimer?.cancel()
        super.onDestroy()
    }

    private fun enableNFCReader(enable: Boolean) {
        if (enable) {
            if (mNfcAdapter != null) {
                if (!mNfcAdapter!!.isEnabled && !mNfcSettingsShown) showNFCSettings()
                // Null filters and tech lists send every discovered tag to this screen while it is
                // in the foreground; this runs even when NFC was just found to be off.
                mNfcAdapter!!.enableForegroundDispatch(this, mPendingIntent, null, null)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent keeps getIntent pointing at the latest tag intent.
        setIntent(intent)
        resolveIntent(intent)
    }

    private fun showNFCSettings() {
        Toast.makeText(this, "You need to enable NFC", Toast.LENGTH_SHORT).show()
        startActivity(Intent(Settings.ACTION_NFC_SETTINGS))
        // Once per screen, so a user who comes back with NFC off can stay.
        mNfcSettingsShown = true
    }


    /**
     * Routes one tag intent to either a display or a server request. Any intent that passes the
     * gate, even one whose action is not an NFC one, closes the gate for three seconds.
     */
    private fun resolveIntent(intent: Intent) {
        val action = intent.action
        if(!mIsAllowed) return
        if (NfcAdapter.ACTION_TAG_DISCOVERED == action || NfcAdapter.ACTION_TECH_DISCOVERED == action || NfcAdapter.ACTION_NDEF_DISCOVERED == action) {
            val rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            // With no NDEF content, old and new time are both set to now, so the response handler
            // only shows the product and never writes back. Scan-only mode shows just the id.
            if (rawMsgs == null) {
                val empty = ByteArray(0)
                val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)
                val tag = intent.getParcelableExtra<Parcelable>(NfcAdapter.EXTRA_TAG) as Tag
                val payload = dumpTagData(tag).toByteArray()
                val record = NdefRecord(NdefRecord.TNF_UNKNOWN, empty, id, payload)
                val msg = NdefMessage(arrayOf(record))
                val uid = Utils.toHex(tag.id)
                val timestamp = getCurrentTime()
                if (mIsScanOnly) {
                    displayNfcMessages("ID: " + uid)
                } else {
                    makeRequest(uid, timestamp, timestamp, "null", intent, false, true)
                    mWriteNFC?.createNFCMessage(Utils.toHex(tag.id) ?: "", getCurrentTime().toString(), intent)
                }
            } else {
                val msgs = arrayOfNulls<NdefMessage>(rawMsgs.size)
                for (i in msgs.indices) {
                    msgs[i] = rawMsgs[i] as NdefMessage
                }
                val tag = intent.getParcelableExtra<Parcelable>(NfcAdapter.EXTRA_TAG) as Tag
                // Only the first message is parsed and newlines are then removed, so records "A"
                // and "B:1" become "AB:1", which splits into "AB" and "1".
                val msg = convertToString(msgs).replace("\n", "")
                // Stored content without ':' is handled like a tag with no NDEF content: the
                // current time is written and the request carries equal old and new times, so the
                // reply only shows the product.
                if (!msg.contains(":") && !mIsScanOnly) {
                    mWriteNFC?.createNFCMessage(Utils.toHex(tag.id) ?: "", getCurrentTime().toString(), intent)
                    val uid = Utils.toHex(tag.id)
                    val timestamp = getCurrentTime()
                    makeRequest(uid, timestamp, timestamp, "null", intent, false, true)
                } else {
                    // Example: content "X:1700000000000" gives messages[1] = "1700000000000"
                    // and oldTime = 1700000000000. A non-numeric part gives a null oldTime, which
                    // reaches the server as the encoding of the text "null". In scan-only mode a
                    // content without ':' is shown whole.
                    val messages = msg.split(":")
                    var oldTimeMsg = "0"
                    if (messages.size > 1) {
                        oldTimeMsg = messages[1]
                    } else if (messages.isNotEmpty()) {
                        oldTimeMsg = messages[0]
                    }
                    val oldTime = oldTimeMsg.toLongOrNull()
                    if (mIsScanOnly) {
                        displayNfcMessages("ID: " + Utils.toHex(tag.id) + "\n" + oldTimeMsg)
                    } else {
                        displayNfcMessages("")
                        val uid = Utils.toHex(tag.id)
                        val timestamp = getCurrentTime()
                        // A parsed older time differs from timestamp, so the reply handler shows
                        // the product, writes timestamp to the tag and sends a second request.
                        makeRequest(uid, oldTime, timestamp, msg, intent, false, true)
                    }
                }
            }
        }
        // Ignore further tags until the timer re-enables reading
        mIsAllowed = false
        // TimerTask runs on a background thread, so the flag is reset through the main looper, the
        // same thread that reads it in resolveIntent. One timer per screen, cancelled when the
        // screen is destroyed.
        if (mTimer == null) mTimer = Timer()
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post(
                    object : Runnable {
                        override fun run() {
                            mIsAllowed = true
                        }
                    }
                )
            }
        }, 3000L)

    }

    private fun showNotWriteDialog() {
        Toast.makeText(
            mContext, "Operation of detecting product failed. Please try again.", Toast.LENGTH_SHORT
        ).show()
    }

    private fun showSuccessWriteDialog() {
        Toast.makeText(
            mContext, "Operation of detecting product is success. New data inserted.", Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Builds a text report of the tag id in four encodings plus its technologies. Each technology
     * loses the platform prefix, so "android.nfc.tech.NfcA" is listed as "NfcA".
     */
    private fun dumpTagData(tag: Tag): String {
        val data = StringBuilder()
        val id = tag.id
        data.append("ID (hex): ").append(Utils.toHex(id)).append('\n')
        data.append("ID (reversed hex): ").append(Utils.toReversedHex(id)).append('\n')
        data.append("ID (dec): ").append(Utils.toDec(id)).append('\n')
        data.append("ID (reversed dec): ").append(Utils.toReversedDec(id)).append('\n')
        val prefix = "android.nfc.tech."
        data.append("Technologies: ")
        for (tech in tag.techList) {
            data.append(tech.substring(prefix.length)).append(", ")
        }
        // Drops the ", " left after the last technology.
        data.delete(data.length - 2, data.length)
        return data.toString()
    }

    /**
     * Returns "" for a null or empty array. Otherwise it joins the str() of each record of the
     * first message only, each followed by a newline.
     */
    private fun convertToString(msgs: Array<NdefMessage?>?): String {
        if (msgs == null || msgs.size == 0) return ""

        val builder = StringBuilder()
        val records = NdefMessageParser.parse(msgs[0]!!)
        val size = records.size

        for (i in 0 until size) {
            val record: ParsedNdefRecord = records[i]
            val str: String = record.str()
            builder.append(str).append("\n")
        }
        return builder.toString()
    }

    private fun displayNfcMessages(msgs: String) {
        mText?.setText(msgs)
    }


    /**
     * Milliseconds since the epoch, used both as the request times and as the value written to the
     * tag.
     */
    private fun getCurrentTime(): Long {
        val c = Calendar.getInstance()
        return c.timeInMillis
    }

    /**
     * Posts one scan to the register endpoint and handles the reply on the main thread. Calls from
     * resolveIntent pass sendNewTime false and isLast true. The follow-up call after a successful
     * write passes true and false, so its reply takes neither product branch; it can only switch
     * to the error or not-found layout.
     */
    @Throws(Exception::class)
    private fun makeRequest(
        id: String? = null, oldTime: Long? = null, newTime: Long? = null, info: String? = null,
        nfcIntent: Intent, sendNewTime: Boolean = false, isLast: Boolean = false
    ) {
        // One request queue per screen, stopped when the screen is destroyed.
        val queue = mRequestQueue ?: Volley.newRequestQueue(this).also { mRequestQueue = it }
        // Times are sent as Base64 of their text, so a null time encodes the string "null".
        val oldTimeBase64 = Base64Util.encode(oldTime.toString())
        val newTimeBase64 = Base64Util.encode(newTime.toString())
        val url = "${Constants.URL}/register/request"
        val jsonBody = JSONObject()
        jsonBody.put("id", id)
        jsonBody.put("oldtime", oldTimeBase64)
        // Only the follow-up call carries the new time; the first call sends the literal "null".
        if (sendNewTime) {
            jsonBody.put("newtime", newTimeBase64)
        } else {
            jsonBody.put("newtime", "null")
        }
        jsonBody.put("longitude", mLastKnownLocation?.getString("longitude") ?: 0)
        jsonBody.put("latitude", mLastKnownLocation?.getString("latitude") ?: 0)
        jsonBody.put("email", mUsername)
        jsonBody.put("device", "android")
        jsonBody.put("info", info)
        val jsonObjectRequest = JsonObjectRequest(
            Request.Method.POST, url, jsonBody,
            Response.Listener { response: JSONObject ->
                try {
                    // A non-null "error" takes precedence over "not_found"; only a reply with
                    // neither key is read as a product.
                    if (!response.isNull("error")) {
                        showErrorLayout()
                    } else if (!response.isNull("not_found")) {
                        showNotFoundLayout()
                    } else {
                        // Kotlin == compares these Long? values by value. Equal times mark a tag
                        // that held no older time, so the product is shown and nothing is written.
                        if (oldTime == newTime) {
                            val gson = Gson()
                            mProduct = gson.fromJson(response.toString(), Product::class.java)
                            showProduct()
                            return@Listener
                        } else if (!sendNewTime && isLast) {
                            val gson = Gson()
                            mProduct = gson.fromJson(response.toString(), Product::class.java)
                            showProduct()
                            // Writes the id and the new time through nfcIntent, the intent of the
                            // scan that started this request, so the tag must still be in range.
                            val writeResult = mWriteNFC?.createNFCMessage(
                                id ?: "", newTime.toString(),
                                nfcIntent
                            )
                            // Comparing with true also sends a null result, as with no writer, to
                            // the else branch.
                            if (writeResult == true) {
                                makeRequest(id, oldTime, newTime, info, intent, true, false)

                            } else {
                                // After a failed write, foreground dispatch is enabled again and
                                // no second request is sent.
                                enableNFCReader(true)
                            }
                            return@Listener
                        }
                    }

                } catch (e: Exception) {
                    // Parse and write failures are logged and toasted; the visible layout does not
                    // change.
                    Log.e("Error", e.toString())
                    showNotWriteDialog()
                }
            },
            Response.ErrorListener {
                // A network failure only shows a toast and a log line; the result layouts stay as
                // they were.
                Toast.makeText(mContext, "Network error", Toast.LENGTH_LONG).show()
                Log.e("Error", "Error")
            })
        queue.add(jsonObjectRequest)
    }


    /**
     * Passes the image and video URLs of mProduct; both extras are null when no product was
     * parsed.
     */
    internal fun openProductActivity() {
        val intent = Intent(this, ProductActivity::class.java)
        intent.putExtra(Constants.IMAGE_URL, mProduct?.image)
        intent.putExtra(Constants.VIDEO_URL, mProduct?.video)
        startActivity(intent)
    }

    /**
     * Fills the opened text and date, then after 4000 ms clears them, hides every result layout
     * and opens ProductActivity. mTimer exists by then because resolveIntent creates it before the
     * asynchronous reply is delivered on the main thread.
     */
    private fun showProduct() {
        findViewById<TextView>(R.id.mOpenedText)?.setText(mProduct?.openedText)
        findViewById<TextView>(R.id.mOpenedDate)?.setText(mProduct?.openedDate)
        showSuccessLayout()
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                Handler(Looper.getMainLooper()).post(
                    object : Runnable {
                        override fun run() {
                            findViewById<TextView>(R.id.mOpenedText)?.setText("")
                            findViewById<TextView>(R.id.mOpenedDate)?.setText("")
                            hideSuccessLayout()
                            hideErrorLayout()
                            hideNotFoundLayout()
                            openProductActivity()
                        }
                    }
                )
            }
        }, 4000L)
    }

    /**
     * Each show method makes exactly one of the three result layouts visible. Each hide method
     * hides all three, so every close button resets the screen the same way.
     */
    private fun showNotFoundLayout() {
        findViewById<RelativeLayout>(R.id.mSuccessLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mErrorLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.visibility = View.VISIBLE

    }

    internal fun hideNotFoundLayout() {
        findViewById<RelativeLayout>(R.id.mSuccessLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mErrorLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.visibility = View.GONE
    }

    private fun showErrorLayout() {
        findViewById<RelativeLayout>(R.id.mSuccessLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mErrorLayout)?.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.visibility = View.GONE


    }

    internal fun hideErrorLayout() {
        findViewById<RelativeLayout>(R.id.mSuccessLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mErrorLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.visibility = View.GONE
    }

    private fun showSuccessLayout() {
        findViewById<RelativeLayout>(R.id.mSuccessLayout)?.visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.mErrorLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.visibility = View.GONE

    }

    internal fun hideSuccessLayout() {
        findViewById<RelativeLayout>(R.id.mSuccessLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mErrorLayout)?.visibility = View.GONE
        findViewById<RelativeLayout>(R.id.mNotFoundLayout)?.visibility = View.GONE
    }
}
