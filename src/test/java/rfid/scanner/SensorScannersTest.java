package rfid.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class SensorScannersTest {
    final RecordingConfig rec = new RecordingConfig();

    ScannerHandler configured(String name, ScanSettings2 settings) {
        ScannerHandler h = new ScannerHandler("AA:BB:CC:DD:EE:FF", name, "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(settings);
        return h;
    }

    // marker, then TAC (14..17), CSC (18..20), tag id (21..24); byte 28 sums 8, 9, 13..25; byte 37 XORs 1..36
    static byte[] waveTrendFrame() {
        return new byte[] {0x55, 0x20, 0x50, 0x01, 0x02, 0, 0, 0, 0x10, 0x20, 0, 0, 0, 0x01,
                0, 0, 0x01, 0, 0, 0, 0x2A, 0, 0x01, (byte) 0xE2, 0x40, 0, 0, 0, 0x7F,
                0, 0, 0, 0, 0, 0, 0, 0, (byte) 0xB5};
    }

    @Test
    public void aWaveTrendFrameGivesTagCscAndTacAndABadChecksumIsNotPosted() {
        ScannerHandler h = configured("WaveTrend RX", new ScanSettings2());
        assertEquals(1, rec.of(156).size());
        assertEquals("123456,42,256", RecordingConfig.feed(h, waveTrendFrame()));

        byte[] bad = waveTrendFrame();
        bad[37] ^= 1;
        assertEquals("", RecordingConfig.feed(h, bad));
        bad = waveTrendFrame();
        bad[28] ^= 1;
        assertEquals("", RecordingConfig.feed(h, bad));
    }

    @Test
    public void aDistoIsAskedToMeasureAndItsDistanceIsPostedInTheChosenUnit() {
        ScanSettings2 settings = new ScanSettings2();
        settings.sendAck = true;  // append the unit
        settings.modeText = ScannerConstants.lengthUnits[1];  // feet, rounded down to 1/4 (autoFlag)
        ScannerHandler h = configured("DISTO D2 1234", settings);
        h.resumeScanner();
        assertArrayEquals(new byte[] {'o'}, (byte[]) rec.of(103).get(0)[4]);
        assertArrayEquals(new byte[] {'g'}, (byte[]) rec.of(103).get(1)[4]);

        GrowableBuffer b = new GrowableBuffer(0);
        b.writeBytes("3ab10101-f831-4395-b29d-570977d5bf94".getBytes(StandardCharsets.US_ASCII), 0, 36);
        b.writeBytes(new byte[] {0, 0, (byte) 0xC0, 0x3F}, 0, 4);  // 1.5f little-endian
        h.read(b);
        h.isReady();
        assertEquals("4.75ft", new String(h.readBuffer().toByteArray(), StandardCharsets.UTF_8));
    }
}
