package rfid.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class ScannerHandlerTest {
    static final String ADDRESS = "AA:BB:CC:DD:EE:FF";
    final RecordingConfig rec = new RecordingConfig();

    ScannerHandler handler(String name, int id) {
        return new ScannerHandler(ADDRESS, name, "d1", rec, 2, new Logger2(), RuntimeEnvironment.getApplication(), id);
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void deviceNameSelectsTheProtocol() {
        assertEquals(1, handler("KDC200[12345]", -1).getScannerType());
        assertEquals(15, handler("Socket CHS 7Xi", -1).getScannerType());
        // a Scanfob name on the direct-parsing port is the BLE handset, not the SPP one
        assertEquals(21, handler("Scanfob-1234", -1).getScannerType());
        assertEquals(3, ScannerHandler.detectScannerType("Scanfob-1234", false));
        // an unknown name falls back on the service id, else the generic scanner
        assertEquals(7, handler("Reader", 10).getScannerType());
        assertEquals(0, handler("Reader", -1).getScannerType());
        assertEquals(ADDRESS, handler("Reader", -1).getAddress());
        assertEquals("Reader", handler("Reader", -1).getName());
    }

    @Test
    public void bytesAreFramedIntoPacketsPostedUnderTheAddress() {
        ScannerHandler h = handler("Reader", -1);
        h.startConfig(new ScanSettings2());
        assertEquals(1, rec.of(156).size());
        assertEquals(ADDRESS, rec.of(156).get(0)[0]);

        // CR ends a packet, the LF after it is dropped, the rest waits for the next packet
        assertEquals("ABC", RecordingConfig.feed(h, ascii("ABC\r\nDE")));
        assertEquals("DEF", RecordingConfig.feed(h, ascii("F\r")));
        assertNull(RecordingConfig.feed(h, ascii("GHI")));
        assertEquals("GHIJ", RecordingConfig.feed(h, ascii("J\r")));
    }

    @Test
    public void startAndActionBytesFrameThePacketAndDataWithoutStartIsRefused() {
        ScannerHandler h = handler("Reader", -1);
        ScanSettings2 options = new ScanSettings2();
        options.startByte = 0x02;     // start byte
        options.actionByte = 0x03;  // action byte
        h.startConfig(options);

        assertEquals("1234", RecordingConfig.feed(h, ascii("xx\u00021234\u0003")));
        // stray bytes ending in the action byte before the start byte are skipped
        assertEquals("abcd", RecordingConfig.feed(h, ascii("x\u0003\u0002abcd\u0003")));
        assertNull(RecordingConfig.feed(h, ascii("5678\u0003")));
        assertEquals(1, rec.of(123).size());
    }

    @Test
    public void rawModePostsTheBytesAsTheyCome() {
        ScannerHandler h = handler("Reader", -1);
        h.startConfig(new ScanSettings2());
        h.setEnabled(true);
        RecordingConfig.feed(h, new byte[] {1, 2, 3});
        assertTrue(Arrays.equals(new byte[] {1, 2, 3}, (byte[]) rec.of(115).get(0)[4]));
    }

    @Test
    public void aNonGenuineReaderHasEveryThirdPacketKeptOutOfTheLog() {
        Logger2 log = new Logger2();
        StringBuilder logged = new StringBuilder();
        log.addListener(data -> logged.append(new String(data, StandardCharsets.UTF_8)));
        ScannerHandler h = new ScannerHandler(ADDRESS, "Reader", "d1", rec, 2, log, RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        h.setAllowRead(false);
        for (int i = 1; i <= 3; i++) {
            logged.setLength(0);
            assertEquals("tag" + i, RecordingConfig.feed(h, ascii("tag" + i + "\r")));
            assertEquals(i == 3, logged.indexOf("Unlicensed SDM.") >= 0);
            assertEquals(i != 3, logged.indexOf("tag" + i) >= 0);
        }
    }

    @Test
    public void aConfigurationRunsThroughQueuedCommandsAndAnUnchangedOneIsNotResent() {
        ScannerHandler h = handler("KDC200[12345]", -1);
        ScanSettings2 options = new ScanSettings2();
        h.startConfig(options);
        for (String reply : new String[] {"@", "@", "KDC200 v1@", "SN123@"}) {
            assertNull(RecordingConfig.feed(h, ascii(reply)));
        }
        assertEquals(1, rec.of(156).size());
        assertEquals("SN123", rec.texts(109).get(0));
        int sent = rec.of(103).size();
        assertEquals(4, sent);

        // settings read back from the database are equal, not the same strings
        ScanSettings2 again = options.clone();
        again.startFlag = new String(options.startFlag);
        again.modeText = new String(options.modeText);
        h.startConfig(again);
        assertEquals(2, rec.of(156).size());
        assertEquals(sent, rec.of(103).size());
        h.start();
    }

    @Test
    public void anIp30IsToldToReportTagFieldsInTheOrderItsTagsAreParsed() {
        ScannerHandler h = handler("IP30-1234", -1);
        ScanSettings2 options = new ScanSettings2();
        options.rssiPost = true;
        h.startConfig(options);
        RecordingConfig.feed(h, ascii("OK\r\n"));
        // a tag is parsed RSSI first, then TID, UTID, EPC and user data
        assertEquals("SET STARTREADING = \"READ RSSI EPCID REPORT=EVENT\"\r\n", rec.texts(103).get(1));
    }

    @Test(timeout = 20000)
    public void aCommandWithoutReplyIsResentThenReportedAsNoResponse() throws Exception {
        // the OEM200 (NF3) reader polls with one command and a 1 s reply timeout
        ScannerHandler h = handler("OEM200 reader", -1);
        h.startConfig(new ScanSettings2());
        long end = System.currentTimeMillis() + 15000;
        while (rec.of(170).isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100);

        assertEquals(1, rec.of(170).size());
        assertEquals(4, rec.of(103).size());
        assertEquals("No response from scanner", rec.texts(12).get(0));
    }
}
