package rfid.scanner;

import static org.junit.Assert.assertEquals;
import static rfid.scanner.CfruScannersTest.hex;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class VWandScannerTest {
    final RecordingConfig rec = new RecordingConfig();

    /** The PN532 answers each command with an ACK frame, then its response frame. */
    void answer(ScannerHandler h, String response) {
        RecordingConfig.feed(h, hex("00 00 FF 00 FF 00"));
        RecordingConfig.feed(h, hex(response));
    }

    @Test
    public void anUltralightTagIsPostedWithTheTextOfItsNdefMessage() {
        ScannerHandler h = new ScannerHandler("AA:BB", "vWand-1", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        ScanSettings2 settings = new ScanSettings2();
        settings.userDataPostingFormat = ScannerConstants.ndefModes[2]; // user data as ASCII
        h.startConfig(settings);
        answer(h, "00 00 FF 02 FE D5 15 16 00");
        // tag detect: ATQA 00 44, SAK 00, 7-byte UID
        answer(h, "00 00 FF 0F F1 D5 4B 01 01 00 44 00 07 04 11 22 33 44 55 66 2A 00");
        // page 3 (capability container), then page 4 on: the NDEF TLV of a text record "hi"
        answer(h, "00 00 FF 13 ED D5 41 00 E1 10 06 00 03 09 D1 01 05 54 02 65 6E 68 69 FE 18 00");
        assertEquals(0, rec.of(115).size());
        answer(h, "00 00 FF 13 ED D5 41 00 03 09 D1 01 05 54 02 65 6E 68 69 FE 00 00 00 00 0F 00");

        assertEquals(Arrays.asList("04112233445566,hi\n"), rec.texts(115));
        Object[] stop = rec.of(176).get(rec.of(176).size() - 1);
        assertEquals(1, stop[2]);
        assertEquals("04112233445566,hi\n", stop[4]);
    }
}
