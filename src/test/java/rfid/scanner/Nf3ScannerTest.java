package rfid.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class Nf3ScannerTest {
    static final byte[] POLL = {0x53, 0x00, 0x07, 0x00, 0x00, 0x60, 0x46};
    final RecordingConfig rec = new RecordingConfig();

    // SOM, format, length 15 (low, high), sequence, raw data 0x50, reader, format, 26 bits, 4 data bytes, checksum
    static byte[] rawDataFrame(int checksum) {
        return new byte[] {0x53, 0x00, 0x0F, 0x00, 0x01, 0x50, 0x00, 0x00, 0x1A, 0x00,
                0x00, 0x00, (byte) 0x80, 0x00, (byte) checksum};
    }

    @Test
    public void anOem200CardFrameIsPostedAndPollingGoesOnButABadChecksumIsNotPosted() {
        ScannerHandler h = new ScannerHandler("AA:BB:CC:DD:EE:FF", "OEM200 reader", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        assertEquals(1, rec.of(156).size());
        assertArrayEquals(POLL, (byte[]) rec.of(103).get(0)[4]);

        RecordingConfig.feed(h, rawDataFrame(0xB3));
        assertEquals("256", rec.texts(115).get(0));
        assertArrayEquals(POLL, (byte[]) rec.of(103).get(1)[4]);

        RecordingConfig.feed(h, rawDataFrame(0xB4));
        assertEquals(1, rec.of(115).size());
        h.start();
    }
}
