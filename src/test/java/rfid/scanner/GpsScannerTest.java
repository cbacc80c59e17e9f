package rfid.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;
import ndef.GpsParser;

@RunWith(RobolectricTestRunner.class)
public class GpsScannerTest {
    final RecordingConfig rec = new RecordingConfig();

    @Test
    public void aGgaLineIsPostedAsALocationAndABadChecksumIsNot() {
        ScannerHandler h = new ScannerHandler("AA:BB:CC:DD:EE:FF", "GPS-1234", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(new ScanSettings2());
        assertEquals(1, rec.of(156).size());

        String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
        assertNull(RecordingConfig.feed(h, ("xx" + gga).getBytes(StandardCharsets.US_ASCII)));
        assertEquals(1, rec.of(168).size());
        GpsParser.Location location = (GpsParser.Location) rec.of(168).get(0)[4];
        assertEquals("48.117300,11.516667", location.toString());
        assertEquals(1, location.quality);

        RecordingConfig.feed(h, gga.replace("*47", "*48").getBytes(StandardCharsets.US_ASCII));
        assertEquals(1, rec.of(168).size());
    }
}
