/*
 * Runs NdfWriter on TagStub tags under Robolectric and reads back what was written. Each write
 * passes two strings and the tag's intent, and the tag keeps the resulting message so its records
 * and payload can be checked. The parser tests build their messages by hand with Android's record
 * factories.
 */
package com.dorvitra.nfctool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.dorvitra.nfctool.parser.NdefMessageParser;
import com.dorvitra.nfctool.record.ParsedNdefRecord;
import com.dorvitra.nfctool.writer.NdfWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stubs.TagStub;

/** Job 8: the tag writer on the tag stand-in, and the parser that confirms its writes. */
@RunWith(RobolectricTestRunner.class)
public class NdfWriterTest {

    private static final byte[] UID = {1, 2, 3, 4};
    /**
     * A text record already on the tag, used to check that a failed write leaves it in place.
     */
    private static final NdefMessage OLD = new NdefMessage(NdefRecord.createTextRecord("en", "old"));

    private final NdfWriter writer = new NdfWriter(RuntimeEnvironment.getApplication());

    @Test
    public void writesOneExternalRecordAndConfirmsIt() {
        TagStub tag = new TagStub(UID, OLD, true, 137);
        // Writing "7" and "abc" gives the payload ***7:abc: three asterisks, the first string, a
        // colon and the second string.
        assertTrue(writer.createNFCMessage("7", "abc", tag.intent()));
        // The old text record is replaced, not added to, so exactly one record remains.
        NdefRecord[] records = tag.message().getRecords();
        assertEquals(1, records.length);
        assertEquals(NdefRecord.TNF_EXTERNAL_TYPE, records[0].getTnf());
        assertEquals("***7:abc", new String(records[0].getPayload(), StandardCharsets.UTF_8));
    }

    @Test
    public void formatsABlankTagWithTheRecord() {
        // A tag with no message yet; the write must still succeed and leave the record on it.
        TagStub tag = new TagStub(UID, null, true, 137);
        assertTrue(writer.createNFCMessage("7", "abc", tag.intent()));
        // Reading back through the parser also shows that it returns an external record's payload
        // as plain text.
        assertEquals("***7:abc", NdefMessageParser.INSTANCE.parse(tag.message()).get(0).str());
    }

    @Test
    public void failsOnReadOnlyTooSmallOrMissingTags() {
        TagStub readOnly = new TagStub(UID, OLD, false, 137);
        // A tag that refuses writing must keep its old message.
        assertFalse(writer.createNFCMessage("7", "abc", readOnly.intent()));
        assertEquals(OLD, readOnly.message());
        // The remaining cases, as the test's name gives them: a tag too small for the record, an
        // intent that carries no tag, and no intent at all. Each must return false rather than
        // throw.
        assertFalse(writer.createNFCMessage("7", "abc", new TagStub(UID, OLD, true, 10).intent()));
        assertFalse(writer.createNFCMessage("7", "abc", new Intent()));
        assertFalse(writer.createNFCMessage("7", "abc", null));
    }

    @Test
    public void parserGivesEachRecordsTextInOrder() {
        // The text record's payload starts with a status byte and the language code "en", which
        // the parser strips. The external record's payload comes back as it is.
        List<ParsedNdefRecord> records = NdefMessageParser.INSTANCE.parse(new NdefMessage(
                NdefRecord.createTextRecord("en", "***7:abc"),
                NdefRecord.createExternal("example.com", "t", "x:1".getBytes(StandardCharsets.UTF_8))));
        assertEquals(2, records.size());
        assertEquals("***7:abc", records.get(0).str());
        assertEquals("x:1", records.get(1).str());
    }
}
