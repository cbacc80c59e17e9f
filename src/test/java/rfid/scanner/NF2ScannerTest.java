package rfid.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rfid.scanner.CfruScannersTest.hex;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class NF2ScannerTest {
    final RecordingConfig rec = new RecordingConfig();

    /** A short frame: [length][type][data...], then the XOR of all its bytes. */
    static byte[] frame(String bytes) {
        byte[] b = hex(bytes);
        byte[] f = Arrays.copyOf(b, b.length + 1);
        for (byte x : b) f[b.length] ^= x;
        return f;
    }

    static byte[] lastSent(RecordingConfig rec) {
        return (byte[]) rec.of(103).get(rec.of(103).size() - 1)[4];
    }

    @Test
    public void aCardIsPostedAWriteAcknowledgedAndADesfireStatusReported() {
        ScannerHandler h = new ScannerHandler("AA:BB", "idChamp NF2-5011", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        assertArrayEquals(hex("03 10 00 13"), lastSent(rec));
        RecordingConfig.feed(h, hex("03 10 00 13"));
        assertEquals(1, rec.of(156).size());
        assertTrue(rec.texts(14).contains("Scanner setup done"));

        // a MIFARE Classic 1K card (ATQA 04 00) and its UID; a frame with a wrong XOR is dropped
        byte[] card = frame("08 20 04 00 A1 B2 C3 D4");
        card[8] ^= 1;
        RecordingConfig.feed(h, card);
        assertEquals(0, rec.of(115).size());
        RecordingConfig.feed(h, frame("08 20 04 00 A1 B2 C3 D4"));
        assertEquals(Arrays.asList("A1B2C3D4"), rec.texts(115));
        // an ISO 15693 tag reports its UID LSB first
        RecordingConfig.feed(h, frame("0A 21 78 56 34 12 50 01 04 E0"));
        assertEquals(Arrays.asList("A1B2C3D4", "E004015012345678"), rec.texts(115));

        // a pending write goes to the next card: key A opens sector 1, then block 4 is written
        h.writeCommand("", "HELLO", 4);
        RecordingConfig.feed(h, frame("08 20 04 00 A1 B2 C3 D4"));
        assertArrayEquals(frame("0A 30 04 60 FF FF FF FF FF FF"), lastSent(rec));
        RecordingConfig.feed(h, frame("03 30 00"));
        assertArrayEquals(frame("13 32 04 48 45 4C 4C 4F 00 00 00 00 00 00 00 00 00 00 00"), lastSent(rec));
        RecordingConfig.feed(h, frame("03 32 00"));
        assertEquals(1, rec.of(129).get(0)[2]);

        // a DESFire card (ATQA 44 03) refuses the write with its own status byte
        h.writeCommand("", "HELLO", 0);
        RecordingConfig.feed(h, frame("0B 20 44 03 04 11 22 33 44 55 66"));
        RecordingConfig.feed(h, frame("03 32 AE"));
        assertTrue(rec.texts(14).contains("Current authentication status does not allow the requested command"));
        assertEquals(0, rec.of(129).get(1)[2]);
        assertEquals(2, rec.of(115).size());
    }
}
