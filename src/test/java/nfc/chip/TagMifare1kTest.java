package nfc.chip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ndef.NdefMessageCreator;
import ndef.NdefMessageParser;
import ndef.NdefTlvParser;

@RunWith(RobolectricTestRunner.class)
public class TagMifare1kTest {
    static final ChipHandler HOST = new ChipHandler() {
        public int getBlockLimit() { return 16; }
        public void logMessage(String str) { }
        public void clearAuthState() { }
        public void assignKeyToSector(int sector, int keyId) { }
    };

    // 70 characters: the TLV runs on past sector 1 into sector 2
    static final String URI = "http://abcdefghijk.example/0123456789/0123456789/0123456789/0123456789";

    final byte[][] memory = new byte[64][16];

    /** The tag info blocks 1-3 (sector 0), read as the chip does before a write or an NDEF read. */
    void readTagInfo(TagMifare1k tag) {
        for (int b = tag.getStartBlock(); b < tag.lastReadBlock; b++) {
            tag.appendData(b, memory[b]);
        }
        tag.parseDataBlocks(tag.getBufferData());
    }

    @Test
    public void ndefWriteBuildsTheMad1LayoutThatReadsBackBlockByBlock() throws Exception {
        // a blank card: transport sector trailers (access bytes FF 07 80 69), no MAD
        for (int s = 0; s < 16; s++) {
            memory[s * 4 + 3] = new byte[] {-1, -1, -1, -1, -1, -1, -1, 7, (byte) 0x80, 0x69, -1, -1, -1, -1, -1, -1};
        }
        byte[] tlv = NdefMessageCreator.createTlvMessage(NdefRecord.createUri(URI).toByteArray());

        TagMifare1k writer = new TagMifare1k(HOST);
        writer.writeNdefMessage(4, tlv);
        readTagInfo(writer);
        assertFalse(writer.isMad1);
        writer.onCardReady();
        byte[] layout = writer.getWriteData();
        assertEquals(1008, layout.length);
        assertEquals(1, writer.getWriteBlockCount());
        // sector 0: MAD1 (CRC 14, info 01, NDEF AID 03 E1 for every sector), trailer with key A0..A5
        assertArrayEquals(new byte[] {0x14, 0x01, 0x03, (byte) 0xE1}, Arrays.copyOf(layout, 4));
        assertArrayEquals(new byte[] {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5,
                -1, 0x07, (byte) 0x80, (byte) 0xC1, -1, -1, -1, -1, -1, -1}, Arrays.copyOfRange(layout, 32, 48));
        // sectors 1 and 2: the TLV around the NFC sector trailer with key D3 F7..
        assertArrayEquals(Arrays.copyOf(tlv, 48), Arrays.copyOfRange(layout, 48, 96));
        assertArrayEquals(Arrays.copyOfRange(tlv, 48, tlv.length), Arrays.copyOfRange(layout, 112, 64 + tlv.length));
        byte[] nfcTrailer = {(byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7, (byte) 0xD3, (byte) 0xF7,
                -1, 0x07, (byte) 0x80, 0x40, -1, -1, -1, -1, -1, -1};
        assertArrayEquals(nfcTrailer, Arrays.copyOfRange(layout, 96, 112));
        assertArrayEquals(nfcTrailer, Arrays.copyOfRange(layout, 992, 1008));

        // the chip writes every block from block 1 on, trailers included
        int block = writer.getWriteBlockCount();
        for (int off = 0; off < layout.length; off += 16) {
            assertTrue(block > 0);
            memory[block] = Arrays.copyOfRange(layout, off, off + 16);
            block = writer.getNextBlock(block);
        }
        assertEquals(-1, block);

        TagMifare1k reader = new TagMifare1k(HOST);
        reader.setNdefReadParameters();
        readTagInfo(reader);
        assertTrue(reader.isMad1);
        reader.prepareNdefRead();
        for (int b = reader.getStartBlock(); b >= 0; b = reader.getNextBlock(b)) {
            reader.appendData(b, memory[b]);
        }
        byte[] ndef = NdefTlvParser.extractNdefMessage(reader.getBufferData());
        assertEquals(URI + "\n", NdefMessageParser.parseRecord(new NdefMessage(ndef).getRecords()[0]));
    }

    @Test
    public void aMessageLongerThanTheBlankLayoutHoldsIsRefused() {
        TagMifare1k writer = new TagMifare1k(HOST);
        writer.writeNdefMessage(4, new byte[800]);
        readTagInfo(writer);
        writer.onCardReady();
        // 15 sectors of 48 bytes hold 720 of the 800 bytes
        assertFalse(writer.supportsNdef());
    }

    @Test
    public void aBlockEndingWithTheNdefStartMarkerKeepsTheReadGoing() {
        BasicTag tag = new BasicTag(HOST);
        tag.setNdefReadParameters();
        // the TLV's length byte comes with the next block
        tag.appendData(4, new byte[] {(byte) 0xFE, 0, 0, 3});
        assertTrue(tag.blockCount > 0);
    }
}
