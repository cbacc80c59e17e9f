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
public class AvpScannersTest {
    /** A frame header (flag 1, vendor "SX", whole length) followed by AVPs (flag, length, code, value). */
    static final String RESULT_OK = "0001 0000 00005358 0012  0000 0008 0002 0000";
    static final String TAG_REPORT = "0001 0000 00005358 002E  0000 0008 007A FFB0  0000 000A 0022 414E5431"
            + "  0000 0012 0011 E28011700000020A1B2C3D4E";

    /** Answers every command with a result code until setup is done, then reports a tag. */
    static RecordingConfig readTag(String name) throws InterruptedException {
        RecordingConfig rec = new RecordingConfig();
        ScannerHandler h = new ScannerHandler("AA:BB", name, "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        // the abort, its resend, then (after 700 ms) the first command of the delayed setup
        long end = System.currentTimeMillis() + 5000;
        while (rec.of(103).size() < 3 && System.currentTimeMillis() < end) Thread.sleep(20);
        for (int i = 0; i < 12 && rec.of(156).isEmpty(); i++) RecordingConfig.feed(h, hex(RESULT_OK));
        assertEquals(1, rec.of(156).size());

        RecordingConfig.feed(h, hex(TAG_REPORT));
        assertEquals(Arrays.asList("E28011700000020A1B2C3D4E"), rec.texts(115));
        assertEquals(1, rec.of(115).get(0)[2]); // antenna of "ANT1"
        return rec;
    }

    @Test(timeout = 20000)
    public void eachReaderPostsTheEpcOfATagReportWithItsAntennaAndRssi() throws Exception {
        assertEquals(-80, readTag("qIDmini-1").of(115).get(0)[3]);
        // the EUA family keeps the RSSI unsigned
        assertEquals(0xFFB0, readTag("EUA-1").of(115).get(0)[3]);
        assertEquals(0xFFB0, readTag("EUB4-1").of(115).get(0)[3]);
    }
}
