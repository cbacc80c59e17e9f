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
public class BarcodeScannersTest {
    final RecordingConfig rec = new RecordingConfig();

    ScannerHandler configured(String name) {
        ScannerHandler h = new ScannerHandler("AA:BB:CC:DD:EE:FF", name, "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        return h;
    }

    @Test
    public void aChsFrameYieldsItsBarcodeOnceCompleteAndAFollowingFrameIsKept() {
        ScannerHandler h = configured("Socket CHS 7Xi");
        assertEquals(1, rec.of(156).size());
        // length byte, F3 00 00 marker, symbology, payload, two checksum bytes
        assertNull(RecordingConfig.feed(h, new byte[] {10, (byte) 0xF3, 0, 0, 4, '1', '2', '3'}));
        assertEquals("12345", RecordingConfig.feed(h, new byte[] {'4', '5', (byte) 0xC3, (byte) 0xA9,
                7, (byte) 0xF3, 0, 0, 4, 'A', 'B', 0x12, 0x34}));
        assertEquals("AB", RecordingConfig.feed(h, new byte[0]));
    }

    @Test
    public void restockAsksForItsSerialNumberAndFinishesSetupOnTheFullReply() {
        ScannerHandler h = configured("Restock-0042");
        assertEquals("ID\r", rec.texts(103).get(0));
        assertNull(RecordingConfig.feed(h, "ID987".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0, rec.of(156).size());
        assertNull(RecordingConfig.feed(h, "65\r".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("98765", rec.texts(109).get(0));
        assertEquals(1, rec.of(156).size());
        assertEquals("4711", RecordingConfig.feed(h, "4711\r".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void idBlueAsksForItsStatusAndFinishesSetupOnTheReply() {
        ScannerHandler h = configured("IDBlue_0042");
        assertArrayEquals(new byte[] {0x23, 0, 0, 0x23}, (byte[]) rec.of(103).get(0)[4]);
        // get-status type, length 5, payload with the firmware version at 5..7, XOR checksum
        assertNull(RecordingConfig.feed(h, new byte[] {0x23, 0, 5, 0x0A, 0x0B, 1, 2, 3, 0x27}));
        assertEquals(1, rec.of(156).size());
        assertEquals("010203", rec.texts(111).get(0));
    }
}
