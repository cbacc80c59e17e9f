package rfid.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static rfid.scanner.CfruScannersTest.hex;
import static rfid.scanner.NF2ScannerTest.frame;
import static rfid.scanner.NF2ScannerTest.lastSent;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class RS4ScannerTest {
    /** PC/SC ATR of a MIFARE Classic 1K card (byte 12: ISO 14443A part 3, byte 14: 1K) in a data block. */
    static final String CLASSIC_1K = "16 80 3B 8F 80 01 80 4F 0C A0 00 00 03 06 03 00 01 00 00 00 00 6A";
    final RecordingConfig rec = new RecordingConfig();

    void cardArrives(ScannerHandler h) {
        RecordingConfig.feed(h, frame("03 50 01"));
        assertArrayEquals(hex("02 62 60"), lastSent(rec)); // power up
        RecordingConfig.feed(h, frame(CLASSIC_1K));
    }

    @Test
    public void aCardSerialIsPostedAWriteAcknowledgedAndAnErrorStatusReported() {
        ScannerHandler h = new ScannerHandler("AA:BB", "RS4-1", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        assertArrayEquals(hex("02 65 67"), lastSent(rec));
        RecordingConfig.feed(h, frame("03 81 02")); // slot status: no card
        assertEquals(1, rec.of(156).size());
        assertTrue(rec.texts(14).contains("Scanner setup done"));

        // the serial number is read with an APDU; its reply ends in the status word 90 00
        cardArrives(h);
        RecordingConfig.feed(h, frame("08 80 04 A1 B2 C3 90 00"));
        assertEquals(Arrays.asList("04A1B2C3"), rec.texts(115));

        // a pending write goes to the next card: LOAD KEY/authenticate, then UPDATE BINARY
        h.writeCommand("", "HELLO", 4);
        cardArrives(h);
        assertArrayEquals(frame("0D 6F FF 82 04 60 06 FF FF FF FF FF FF"), lastSent(rec));
        RecordingConfig.feed(h, frame("04 80 90 00"));
        RecordingConfig.feed(h, frame("04 80 90 00"));
        assertEquals(1, rec.of(129).get(0)[2]);

        h.writeCommand("", "HELLO", 4);
        cardArrives(h);
        RecordingConfig.feed(h, frame("04 80 90 00"));
        RecordingConfig.feed(h, frame("04 80 63 00"));
        assertTrue(rec.texts(14).contains("Operation failed"));
        assertEquals(0, rec.of(129).get(1)[2]);
        assertEquals(1, rec.of(115).size());
    }

    @Test
    public void userDataWrittenFromBlock1OfAnIso15693CardReportsNoCapacityError() {
        ScannerHandler h = new ScannerHandler("AA:BB", "RS4-1", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        RecordingConfig.feed(h, frame("03 81 02"));
        h.writeCommand("", "HELLO", 1);
        RecordingConfig.feed(h, frame("03 50 01"));
        // ATR byte 12: ISO 15693; "HELLO" takes blocks 1 and 2
        RecordingConfig.feed(h, frame(CLASSIC_1K.replace("06 03 00 01", "06 0B 00 01")));
        RecordingConfig.feed(h, frame("04 80 90 00"));
        RecordingConfig.feed(h, frame("04 80 90 00"));
        assertEquals(1, rec.of(129).get(0)[2]);
        assertEquals("[Scanner setup done, Card inserted!, 15693 card detected., Data was written successfully...]",
                rec.texts(14).toString());
    }
}
