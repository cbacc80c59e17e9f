package ndef;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ndef.NdefRecordCreator.RecordType;

@RunWith(RobolectricTestRunner.class)
public class NdefRecordsTest {
    static byte[] tlv(RecordType type, String payload, String mime) throws Exception {
        NdefRecord rec = NdefRecordCreator.createRecord(RuntimeEnvironment.getApplication(), type,
                payload.getBytes(StandardCharsets.UTF_8), mime);
        return NdefMessageCreator.createTlvMessage(rec.toByteArray());
    }

    /** As the scanners do: the NDEF TLV out of the tag's user data, then each record's display text. */
    static String display(byte[] userData) throws Exception {
        byte[] ndef = NdefTlvParser.extractNdefMessage(userData);
        return ndef == null ? null : NdefMessageParser.parseRecord(new NdefMessage(ndef).getRecords()[0]);
    }

    static byte[] withCapabilityContainer(byte[] tlv) {
        return prefixed(new byte[] {(byte) 0xE1, 0x10, 0x6D, 0x00}, tlv);
    }

    static byte[] prefixed(byte[] head, byte[] tlv) {
        byte[] userData = Arrays.copyOf(head, head.length + tlv.length);
        System.arraycopy(tlv, 0, userData, head.length, tlv.length);
        return userData;
    }

    @Test
    public void uriAndTextRecordsAreBuiltWrappedAndParsedBack() throws Exception {
        byte[] uri = tlv(RecordType.UriRecord, "http://abcdefghijk", null);
        // 03 len | D1 01 0C 'U' | prefix code 03 (http://) ... | FE 00
        assertEquals(20, uri.length);
        assertEquals(3, uri[0]);
        assertEquals(16, uri[1]);
        assertEquals(3, uri[6]);
        assertArrayEquals(new byte[] {(byte) 0xFE, 0}, Arrays.copyOfRange(uri, 18, 20));
        assertEquals("http://abcdefghijk\n", display(uri));
        // leading bytes before the TLV (a capability container) are skipped
        assertEquals("Hello\n", display(withCapabilityContainer(tlv(RecordType.TextRecord, "Hello", null))));
        // so is a lock-control TLV (01 03 A0 10 44) between the capability container and the NDEF TLV
        assertEquals("Hello\n", display(prefixed(new byte[] {(byte) 0xE1, 0x10, 0x12, 0x00, 0x01, 0x03, (byte) 0xA0, 0x10, 0x44},
                tlv(RecordType.TextRecord, "Hello", null))));
    }

    @Test
    public void longTlvOtherRecordKindsAndATruncatedTlv() throws Exception {
        // a 290-character text record is 300 bytes: three-byte TLV length
        String text = new String(new char[290]).replace('\0', 'a');
        byte[] longTlv = tlv(RecordType.TextRecord, text, null);
        assertArrayEquals(new byte[] {3, (byte) 0xFF, 0x01, 0x2C}, Arrays.copyOf(longTlv, 4));
        assertEquals(306, longTlv.length);
        assertEquals(text + "\n", display(longTlv));
        // the tag read stopped before the end of the value
        assertNull(NdefTlvParser.extractNdefMessage(Arrays.copyOf(longTlv, 200)));

        assertEquals("BEGIN:VCARD", display(tlv(RecordType.MimeRecord, "BEGIN:VCARD", "text/vcard")));
        assertEquals("com.example.app", display(tlv(RecordType.ApplicationRecord, "com.example.app", null)));
        // an absolute-URI record carries the URI as its type
        NdefRecord absolute = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI,
                "urn:x:1".getBytes(StandardCharsets.US_ASCII), new byte[0], new byte[0]);
        assertEquals("urn:x:1\n", NdefMessageParser.parseRecord(absolute));
    }
}
