package com.dorvitra.nfctool.record

/**
 * One record of an NDEF message, as NdefMessageParser reads it.
 */
fun interface ParsedNdefRecord {
    /** The record's text. */
    fun str(): String
}
