package rfid.scanner;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class HfScannerTest {
    final RecordingConfig rec = new RecordingConfig();

    // get mode, ISO 15693 trigger, 17, power, auto-off and single read are each answered
    ScannerHandler configured(ScanSettings2 settings) {
        ScannerHandler h = new ScannerHandler("AA:BB:CC:DD:EE:FF", "SNF-1234", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(settings);
        for (int i = 0; i < 6; i++) feed(h, (i == 1 ? "$:080000" : "$:060000") + "\r\n");
        return h;
    }

    static String feed(ScannerHandler h, String reply) {
        return RecordingConfig.feed(h, reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aTagUidIsPostedAndItsUserDataIsReadAndPostedInTheChosenFormat() {
        ScannerHandler h = configured(new ScanSettings2());
        assertEquals(1, rec.of(156).size());
        assertEquals("E004080012345678", feed(h, "E004080012345678\r\n"));
        // a 14-character 14443A UID gets its own length field and no padding
        h.writeCommand("04A1B2C3D4E5F6", "AB", 0);
        assertEquals("$:20002400" + "04A1B2C3D4E5F6" + "0000014142\r\n", rec.texts(103).get(rec.of(103).size() - 1));

        ScanSettings2 settings = new ScanSettings2();
        settings.userDataPostingFormat = ScannerConstants.ndefModes[2];  // user data as ASCII
        settings.userDataSize = "8";                            // bytes
        settings.delimiter = ScannerConstants.separators[2];   // comma
        h = configured(settings);
        feed(h, "E004080012345678\r\n");
        assertEquals("$:1E002305E00408001234567800000" + "2\r\n", rec.texts(103).get(rec.of(103).size() - 1));
        feed(h, "$:1600004142434445464748\r\n");
        assertEquals("E004080012345678,ABCDEFGH", rec.texts(115).get(0));
    }
}
