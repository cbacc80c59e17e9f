package rfid.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class Nf4ScannerTest {
    static final String TAG_1 = "0001820840E004015012345678"; // ISO 15693, 64 bits
    static final String TAG_2 = "0001820840E004015012345679";
    final RecordingConfig rec = new RecordingConfig();
    ScannerHandler h;

    /** The reader answers in lines of hex text. */
    String reply(String line) {
        RecordingConfig.feed(h, (line + "\r").getBytes(StandardCharsets.US_ASCII));
        return rec.texts(103).get(rec.of(103).size() - 1);
    }

    /** The search goes out settings.maxDelay (500 ms) after a job ends. */
    String search() {
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        return rec.texts(103).get(rec.of(103).size() - 1);
    }

    @Test
    public void aTagIsFoundAndPostedAndAUserDataWriteReportsItsResult() {
        h = new ScannerHandler("AA:BB", "idChamp NF4", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        assertEquals("000440\r", rec.texts(103).get(0));
        String version = "";
        for (char c : "TWN4/B1.64/NCF4.06".toCharArray()) version += String.format("%02X", (int) c);
        assertEquals("0502FFFFFF07FF070000\r", reply("0012" + version)); // every tag type enabled
        reply("00");
        assertEquals(1, rec.of(156).size());

        assertEquals("050020\r", search());
        assertEquals("0501\r", reply(TAG_1)); // stop search
        assertEquals(Arrays.asList("E004015012345678"), rec.texts(115));
        reply("00");

        h.writeCommand("", "HELL", 0);
        search();
        assertEquals("0D07000448454C4C\r", reply(TAG_2));
        reply("0001");
        assertEquals(1, rec.of(129).get(0)[2]);

        // an error status from the reader fails the job
        h.writeCommand("", "HELL", 0);
        search();
        reply(TAG_1);
        reply("05");
        assertTrue(rec.texts(12).contains("NF4 reader error: parser error"));
        assertEquals(0, rec.of(129).get(1)[2]);
        assertEquals(1, rec.of(115).size());
    }
}
