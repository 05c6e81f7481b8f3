/*
 * Turns each record of an NDEF message into a ParsedNdefRecord that holds its text. Well-known
 * Text records are stripped of their header, and every other record's payload is read as UTF-8.
 */
package com.dorvitra.nfctool.parser

import android.nfc.NdefMessage
import android.nfc.NdefRecord

import com.dorvitra.nfctool.record.ParsedNdefRecord

object NdefMessageParser {

    /**
     * One parsed record for each record of the message, in order. A record's text is its payload
     * as UTF-8 text, except for an NFC Forum Text record, whose text comes without the status byte
     * and the language code.
     */
    fun parse(message: NdefMessage): List<ParsedNdefRecord> = message.records.map { record ->
        val text = if (record.tnf == NdefRecord.TNF_WELL_KNOWN &&
            record.type.contentEquals(NdefRecord.RTD_TEXT)
        ) {
            textOf(record.payload)
        } else {
            String(record.payload, Charsets.UTF_8)
        }
        // The text is worked out once, here, and the lambda only returns it, so later calls to str
        // do no parsing.
        ParsedNdefRecord { text }
    }

    // Status byte: bit 7 set means UTF-16, the low six bits give the length of the language code.
    private fun textOf(payload: ByteArray): String {
        // payload[0] is signed, so a status of 0x82 becomes -126 as an Int; masking still gives
        // the UTF-16 bit and a language length of 2. An empty payload has no status byte, and this
        // read throws.
        val status = payload[0].toInt()
        val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
        // For createTextRecord("en", "***7:abc") the status is 2, so the text starts at 1 + 2 = 3
        // and runs for 11 - 3 = 8 bytes.
        val start = 1 + (status and 0x3F)
        return String(payload, start, payload.size - start, charset)
    }
}
