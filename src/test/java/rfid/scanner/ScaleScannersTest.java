package rfid.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class ScaleScannersTest {
    final RecordingConfig rec = new RecordingConfig();

    ScannerHandler configured(String name) {
        ScannerHandler h = new ScannerHandler("AA:BB:CC:DD:EE:FF", name, "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        return h;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void aScaleLineGivesTheGrossWeightInKilograms() {
        ScannerHandler h = configured("DIGIWEIGH Model DWP-102");
        assertEquals(1, rec.of(156).size());
        assertEquals("12.5", RecordingConfig.feed(h, ascii("GROSS    12.5kg\r\n")));
        assertEquals("4.54", RecordingConfig.feed(h, ascii("GROSS    10.00lb\r\n")));
        assertNull(RecordingConfig.feed(h, ascii("NET    3.0kg\r\n")));

        // the DWP-101 keeps the text from the header to the footer after it, past a stale footer
        h = configured("DIGIWEIGH Model DWP-101");
        String footer = "\nTARE\r\nNET\r\n\n\n";
        assertEquals("GROSS    12.5kg", RecordingConfig.feed(h, ascii(footer + "GROSS    12.5kg\r\n" + footer)));
    }

    @Test
    public void aScaleLineSplitAcrossReadsIsPostedOnceComplete() {
        ScannerHandler h = configured("Prime Scales Model PS-IN101");
        assertNull(RecordingConfig.feed(h, ascii("ST,G")));
        assertEquals("ST,GS,+ 4.54kg", RecordingConfig.feed(h, ascii("S,+  10.00lb\r\n")));
        // a line shorter than the 7-character prefix is padded, not a crash
        assertEquals("ST,1    ", RecordingConfig.feed(h, ascii("ST,1\r\n")));
    }

    @Test
    public void aBleScaleIsAskedForItsWeightAndItsReadingIsFormatted() {
        ScannerHandler h = configured("EziWeigh S3");
        h.resumeScanner();
        assertArrayEquals(ascii("{RW}"), (byte[]) rec.of(103).get(0)[4]);

        // weight characteristic: flags (bit 0: lb), raw weight little-endian, byte 10 unstable
        byte[] reading = new byte[15];
        reading[1] = 0x10;
        reading[2] = 0x27;
        assertEquals("500.00 kg", read(h, "00002a9d-0000-1000-8000-00805f9b34fb", reading));
        reading[0] = 1;
        reading[10] = 1;
        assertEquals("1000.00 lb (unstable)", read(h, "00002a9d-0000-1000-8000-00805f9b34fb", reading));
    }

    static String read(ScannerHandler h, String uuid, byte[] value) {
        GrowableBuffer b = new GrowableBuffer(0);
        b.writeBytes(ascii(uuid), 0, 36);
        b.writeBytes(value, 0, value.length);
        h.read(b);
        return h.isReady() ? new String(h.readBuffer().toByteArray(), StandardCharsets.UTF_8) : null;
    }
}
