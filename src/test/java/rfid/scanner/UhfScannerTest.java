package rfid.scanner;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class UhfScannerTest {
    static final String OK = "$:060000\r\n";
    final RecordingConfig rec = new RecordingConfig();

    // get mode, power, auto-off and read mode are each answered
    ScannerHandler configured(ScanSettings2 settings) {
        ScannerHandler h = new ScannerHandler("AA:BB:CC:DD:EE:FF", "SUH-1234", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(settings);
        for (int i = 0; i < 4; i++) reply(h, OK);
        return h;
    }

    static void reply(ScannerHandler h, String reply) {
        RecordingConfig.feed(h, reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aTagFramePostsTheEpcInTheChosenFormat() {
        ScannerHandler h = configured(new ScanSettings2());
        assertEquals("$:06000E\r\n", rec.texts(103).get(0));
        assertEquals(1, rec.of(156).size());
        reply(h, "$:1A00000E01003000E2001234\r\n");
        assertEquals("3000E2001234", rec.texts(115).get(0));

        ScanSettings2 ascii = new ScanSettings2();
        ascii.epcPostingFormat = ScannerConstants.dataModes[2];
        h = configured(ascii);
        reply(h, "$:1200000E010041424344\r\n");
        assertEquals("ABCD", rec.texts(115).get(1));
    }

    @Test
    public void writeResultsAreReportedAsSuccessOrFailure() {
        ScannerHandler h = configured(new ScanSettings2());
        h.writeEpc("AABBCCDD");
        reply(h, OK);  // inventory
        assertEquals("$:1400120AAABBCCDD0000\r\n", rec.texts(103).get(rec.of(103).size() - 1));
        reply(h, OK);
        assertEquals(1, rec.of(127).get(0)[2]);
        reply(h, OK);  // inventory

        h.writeEpc("AABBCCDD");
        reply(h, OK);
        reply(h, "$:060003\r\n");
        assertEquals(0, rec.of(127).get(1)[2]);
        assertEquals("Could not write TAG\nErrorCode[3]:Inventory error", rec.texts(127).get(1));
        reply(h, OK);

        h.writeCommand("E2001234", "AB", 0);
        assertEquals("$:1A001415E2001234030001" + "4142\r\n", rec.texts(103).get(rec.of(103).size() - 1));
        reply(h, OK);
        assertEquals(1, rec.of(129).get(0)[2]);
        // a write to a given tag leaves nothing pending, so the next tag is posted
        reply(h, "$:1A00000E01003000E2001234\r\n");
        assertEquals("3000E2001234", rec.texts(115).get(0));
    }
}
