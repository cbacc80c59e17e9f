package rfid.scanner;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class IdChampDX1ScannerTest {
    final RecordingConfig rec = new RecordingConfig();

    @Test
    public void setupRunsThroughItsCommandsAndAnAnimalTagNumberIsPosted() {
        ScannerHandler h = new ScannerHandler("AA:BB", "idChamp DX1", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        ScanSettings2 settings = new ScanSettings2();
        settings.startFlag = ScannerConstants.tagTypeNames[2]; // FDX-B/HDX
        settings.userDataPostingFormat = ScannerConstants.ndefModes[1];  // HEX: the number as read
        h.startConfig(settings);

        // each command is answered by a status line; the last one (VER) by the version text
        for (String reply : new String[] {"OK", "?0", "OK", "DX1 V1.2"}) {
            RecordingConfig.feed(h, (reply + "\r").getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals(4, rec.of(103).size());
        assertEquals("ST2\r", rec.texts(103).get(2));
        assertEquals(Arrays.asList("Reader returned error: Command not understood"), rec.texts(161));
        assertEquals(1, rec.of(156).size());

        RecordingConfig.feed(h, "999000012345678\r".getBytes(StandardCharsets.US_ASCII));
        assertEquals(Arrays.asList("999000012345678"), rec.texts(115));
    }
}
