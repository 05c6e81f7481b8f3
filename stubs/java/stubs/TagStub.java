/*
 * Keeps one tag's message and formatted flag under the object lock, so discover(), intent() and
 * the INfcTag calls from Android's technology classes all see the same tag. formatNdef here only
 * sets the flag and writes no empty message. A later ndefWrite stores a message only if it fits
 * maxSize and the tag is writable.
 */
package stubs;

import android.content.Intent;
import android.nfc.ErrorCodes;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.TagTechnology;
import android.os.IBinder;
import android.os.Bundle;

/**
 * Stand-in for an NFC tag, a device that isn't here: an in-memory tag behind android.nfc.INfcTag,
 * the service that Android's own Tag, Ndef and NdefFormatable code talks to. It is either an NDEF
 * tag holding a message (writable or read-only, of a given size) or, with no message, a blank
 * formatable tag, with a given uid.
 */
public class TagStub implements INfcTag {

    private final byte[] uid;
    private final boolean writable;
    private final int maxSize;
    private NdefMessage message;
    private boolean formatted;

    public TagStub(byte[] uid, NdefMessage message, boolean writable, int maxSize) {
        this.uid = uid;
        this.message = message;
        this.formatted = message != null;
        this.writable = writable;
        this.maxSize = maxSize;
    }

    /** What the tag holds now. */
    public synchronized NdefMessage message() {
        return message;
    }

    /**
     * The Tag as the NFC stack hands it over when the tag is presented. Robolectric's connect()
     * only flips a flag, so the tag comes connected to the technology that the app uses.
     */
    public synchronized Tag discover() {
        int[] techs = getTechList(1);
        Bundle extras = new Bundle();
        if (formatted) {
            extras.putParcelable("ndefmsg", message);
            extras.putInt("ndefmaxlength", maxSize);
            extras.putInt("ndefcardstate", writable ? 2 : 1);
            extras.putInt("ndeftype", 2);
        }
        Tag tag = new Tag(uid, techs, new Bundle[] {new Bundle(), extras}, 1, 1L, this);
        tag.setConnectedTechnology(techs[1]);
        return tag;
    }

    /** The intent that the NFC stack sends when the tag is presented. */
    public synchronized Intent intent() {
        Intent intent = new Intent(message != null ? NfcAdapter.ACTION_NDEF_DISCOVERED
                : NfcAdapter.ACTION_TECH_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, discover());
        intent.putExtra(NfcAdapter.EXTRA_ID, uid);
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        }
        return intent;
    }

    @Override
    public int connect(int handle, int technology) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int reconnect(int handle) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public synchronized int[] getTechList(int handle) {
        return new int[] {TagTechnology.NFC_A,
                formatted ? TagTechnology.NDEF : TagTechnology.NDEF_FORMATABLE};
    }

    @Override
    public synchronized boolean isNdef(int handle) {
        return formatted;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        return null;
    }

    @Override
    public synchronized NdefMessage ndefRead(int handle) {
        return message;
    }

    @Override
    public synchronized int ndefWrite(int handle, NdefMessage msg) {
        if (!formatted || !writable || msg.toByteArray().length > maxSize) {
            return ErrorCodes.ERROR_IO;
        }
        message = msg;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return ErrorCodes.ERROR_IO;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return writable;
    }

    @Override
    public synchronized int formatNdef(int handle, byte[] key) {
        if (formatted) {
            return ErrorCodes.ERROR_IO;
        }
        formatted = true;
        return ErrorCodes.SUCCESS;
    }

    @Override
    public Tag rediscover(int handle) {
        return discover();
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return ErrorCodes.SUCCESS;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 0;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
