package rfid.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class BlueSnapScannersTest {
    final RecordingConfig rec = new RecordingConfig();

    ScannerHandler handler(String name) {
        return new ScannerHandler("AA:BB:CC:DD:EE:FF", name, "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
    }

    static void reply(ScannerHandler h, String reply) {
        RecordingConfig.feed(h, reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void aBlueSnapSetupSendsTheSettingsAndRebootsTheModule() {
        ScannerHandler h = handler("BlueSnapSP-1234");
        h.setupBlueSnap("0006661234AB", "4321", true, true);
        h.startConfig(new ScanSettings2());
        for (String r : new String[] {"CMD\r", "AOK\r", "AOK\r", "AOK\r", "AOK\r"}) reply(h, r);
        assertEquals(Arrays.asList("$$$", "SR,0006661234AB\r", "SP,4321\r", "SM,3\r", "SA,1\r", "R,1\r"), rec.texts(103));
        assertEquals(1, rec.of(162).size());
        assertEquals("BlueSnap setup done, Bluetooth now disconnected.", rec.texts(12).get(0));
        assertEquals(0, rec.of(156).size());
        reply(h, "Reboot!\r");
        assertEquals(1, rec.of(156).size());
    }

    @Test
    public void theRtsLineIsSwitchedOnlyAfterTheModuleReportsItsSettings() {
        ScannerHandler h = handler("BlueSnap-RTS-1");
        h.startConfig(new ScanSettings2());
        assertEquals(1, rec.of(181).size());  // ask for the TruConnect mode
        assertFalse(h.checkBlock(11, 0));

        reply(h, "20b9794f-da1a-4d14-8014-a0fb9cefb2f7\u0003");  // stream mode
        reply(h, "set sy c h 1\r\nR000004\r\nOK\r\n");
        reply(h, "set sy c e 1\r\nR000004\r\nOK\r\n");
        reply(h, "get al\r\nR000026\r\nua f     : 0\r\n#  3 stdio\r\n");
        assertEquals(Arrays.asList("set sy c h 1\r", "set sy c e 1\r", "get al\r"), rec.texts(103));
        assertEquals(1, rec.of(156).size());

        assertTrue(h.checkBlock(11, 0));
        assertEquals("gse 3 0\r", rec.texts(103).get(3));
        reply(h, "gse 3 0\r\nR000004\r\nOK\r\n");
        assertEquals("RTS line ON", rec.texts(12).get(rec.texts(12).size() - 1));
        h.start();
    }
}
