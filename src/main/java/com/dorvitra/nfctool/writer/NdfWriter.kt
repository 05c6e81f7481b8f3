package com.dorvitra.nfctool.writer

import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NdefFormatable

import com.dorvitra.nfctool.parser.NdefMessageParser
import com.dorvitra.nfctool.record.ParsedNdefRecord

import java.io.IOException

/**
 * Writes one external-type record to the tag carried by an intent. Results are true only when the
 * write is confirmed.
 */
class NdfWriter (context: Context) {

    private var mContext :Context

    init {
        mContext = context
    }

    fun createNFCMessage(id:String, payload:String, intent: Intent?):Boolean{

        // Create the record
        val header = "***"
        // The text is "***", the id, ":" and the payload. For example, id "7" and payload "abc"
        // give "***7:abc".
        val fullPayload = header + id + ":" + payload

        // Create the record with the data
        val nfcrecord = NdefRecord(
            NdefRecord.TNF_EXTERNAL_TYPE,
            "com.example.nfc.mynfcreader:nfcapp".toByteArray(),
            ByteArray(0), fullPayload.toByteArray()
        )

        val nfcmessage = NdefMessage(arrayOf(nfcrecord))



        if (intent != null) {
            // Get the Tag object from the intent extras
            val tag: Tag? = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
             return writeMessageToTag(nfcmessage,tag,fullPayload)

        }
            // Without an intent there is no tag, so nothing is written.
            return false
        }



    private fun writeMessageToTag(nfcMessage: NdefMessage, tag: Tag?, fullPayload:String):Boolean {
        try {
            val nDefTag: Ndef? = Ndef.get(tag)

            if (nDefTag != null) {
                // use closes the connection on every way out, a refusal or an I/O error too.
                nDefTag.use {
                    it.connect()
                    // The encoded message must fit in the tag's capacity, or nothing is written.
                    if (it.maxSize < nfcMessage.toByteArray().size) {
                        //Message to large to write to NFC tag
                        return false
                    }
                    if (it.isWritable) {
                        it.writeNdefMessage(nfcMessage)
                        val s= convertToString(arrayOf(nDefTag.ndefMessage)).replace("\n", "")
                        // The write counts only if the parsed text read back from the tag, with
                        // every newline removed, equals the full text that was sent.
                        return fullPayload.equals(s)

                    } else {
                        //NFC tag is read-only
                        return false
                    }
                }
            }

            // Tag is not NDEF yet: try to format it with the message
            val formatable: NdefFormatable = NdefFormatable.get(tag) ?: return false
            // Formatting writes the message in the same step. An I/O failure closes the connection
            // and returns false.
            try {
                formatable.connect()
                formatable.format(nfcMessage)
                formatable.close()
                return true
            } catch (e: IOException) {
                formatable.close()
                return false
            }
        } catch (e: Exception) {
            //Failed to write to the NFC tag
            return false
        }
    }




    private fun convertToString(msgs: Array<NdefMessage>?): String { //mostrar lo que tiene

        var text = ""

        // A null or empty array gives an empty string.
        if (msgs == null || msgs.isEmpty()) {
            return text
        }

        // Parse the first message in the list
        // Build up all the Records (eg Text, URI, etc)
        val records = NdefMessageParser.parse(msgs[0])
        val size = records.size
        for (i in 0 until size) {
            val record: ParsedNdefRecord = records[i]
            text += record.str() + "\n"
        }
        return text
    }



}
