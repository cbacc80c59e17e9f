package rfid.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class CfruScannersTest {
    final RecordingConfig rec = new RecordingConfig();

    static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    ScannerHandler configured(String name) {
        ScannerHandler h = new ScannerHandler("AA:BB", name, "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        // Get_Reader_Information goes out with its CRC-16 (LSB first); its reply ends the setup
        assertArrayEquals(hex("04 00 21 D9 6A"), (byte[]) rec.of(103).get(0)[4]);
        RecordingConfig.feed(h, hex("05 00 21 00 9D 57"));
        assertEquals(1, rec.of(156).size());
        return h;
    }

    @Test
    public void anInventoryFrameWithAGoodCrcPostsItsEpcAndABadCrcPostsNothing() {
        ScannerHandler h = configured("RSA-100");
        RecordingConfig.feed(h, hex("0B 00 01 01 01 04 AA BB CC DD 83 05"));
        assertEquals(Arrays.asList("AABBCCDD"), rec.texts(115));
        RecordingConfig.feed(h, hex("0B 00 01 01 01 04 AA BB CC DD 83 06"));
        assertEquals(1, rec.of(115).size());

        // the U5106 puts the antenna before the tag count
        rec.events.clear();
        h = configured("idChamp U5106");
        RecordingConfig.feed(h, hex("0C 00 01 01 01 01 04 AA BB CC DD 6D DB"));
        assertEquals(Arrays.asList("AABBCCDD"), rec.texts(115));
    }

    @Test
    public void theRu5000ChecksItsFramesByTheirByteSum() {
        ScannerHandler h = new ScannerHandler("AA:BB", "idChamp RU5000", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        assertEquals(1, rec.of(156).size());
        String frame = "43 54 00 14 00 45 00 01 02 03 04 05 06 07 01 04 00 01 AA BB CC DD C0 ";
        RecordingConfig.feed(h, hex(frame + "21"));
        assertEquals(0, rec.of(115).size());
        RecordingConfig.feed(h, hex(frame + "20"));
        assertEquals(Arrays.asList("AABBCCDD"), rec.texts(115));
    }
}
