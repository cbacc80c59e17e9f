package rfid.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class ScanfobScannerTest {
    static final String ACK = "\u0006";
    final RecordingConfig rec = new RecordingConfig();

    // a Scanfob over SPP (not the direct-parsing port)
    ScannerHandler configured(ScanSettings2 settings, String... replies) {
        ScannerHandler h = new ScannerHandler("AA:BB:CC:DD:EE:FF", "Scanfob-1234", "d1", rec, 1, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(settings);
        for (String reply : replies) reply(h, reply);
        return h;
    }

    static void reply(ScannerHandler h, String reply) {
        RecordingConfig.feed(h, reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aSetupExchangeReadsTheSerialNumberAndEndsInSetupDone() {
        ScannerHandler h = configured(new ScanSettings2(), ACK, "SN12345" + ACK, ACK, "FW1.0" + ACK);
        assertEquals("SN12345", rec.texts(109).get(0));
        assertEquals(0, rec.of(156).size());
        reply(h, ACK);
        assertEquals(1, rec.of(156).size());
        assertEquals(Arrays.asList("\u001bRY1BRZ1J\r", "\u001bM\r", "\u001bW8\r", "\u001bZ1\r", "\u001b]DTMD\r"),
                rec.texts(103));
    }

    @Test
    public void aBatchDownloadPostsTheStoredBarcodesBeforeSetupDone() {
        ScanSettings2 settings = new ScanSettings2();
        settings.sendAck = true;  // batch mode
        ScannerHandler h = configured(settings, ACK, "SN1" + ACK, ACK, "FW1.0" + ACK, ACK, "2" + ACK,
                "\u0002ABC\n\u0002DEF\n");
        assertEquals(Arrays.asList("\u001b]DTME+P\r", "\u001bN\r", "\u001b+-MDLD-+\r"), rec.texts(103).subList(4, 7));
        reply(h, "");
        assertEquals(Arrays.asList("ABC", "DEF"), rec.texts(115));
        assertEquals(0, rec.of(156).size());
        reply(h, ACK);
        assertEquals(1, rec.of(156).size());
    }

    @Test(timeout = 10000)
    public void theBatteryPollReportsTheLevelAndSetTimeSendsTheClock() throws Exception {
        ScannerHandler h = configured(new ScanSettings2(), ACK, "SN1" + ACK, ACK, "FW1.0" + ACK, ACK);
        int sent = rec.of(103).size();
        h.setScanEnabled(true);  // show battery: polls after 200 ms
        while (rec.of(103).size() == sent) Thread.sleep(20);
        assertEquals("\u001b]BATT\r", rec.texts(103).get(sent));
        reply(h, "87%" + ACK);
        h.start();
        assertEquals(87, rec.of(125).get(0)[2]);
        assertEquals(Arrays.asList("batt_level", "87%"), Arrays.asList(rec.of(-1).get(0)).subList(2, 4));

        h.syncCurrentTime();
        assertEquals("\u001b", rec.texts(103).get(sent + 1));
        assertTrue(rec.texts(103).get(sent + 2).matches("SDT\\d{14}"));
        assertEquals("\r", rec.texts(103).get(sent + 3));
        reply(h, ACK);
        assertTrue(rec.texts(12).get(0).startsWith("Scanfob\u00ae 2002 clock set to "));
        h.start();
    }
}
