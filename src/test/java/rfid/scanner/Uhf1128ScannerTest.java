package rfid.scanner;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import logging.Logger2;

@RunWith(RobolectricTestRunner.class)
public class Uhf1128ScannerTest {
    final RecordingConfig rec = new RecordingConfig();

    ScannerHandler configured(ScanSettings2 settings) {
        ScannerHandler h = new ScannerHandler("AA:BB:CC:DD:EE:FF", "idChamp-1128", "d1", rec, 2, new Logger2(),
                RuntimeEnvironment.getApplication(), -1);
        h.startConfig(settings);
        for (int i = 0; i < 3; i++) reply(h, "OK:\r\n");
        return h;
    }

    static void reply(ScannerHandler h, String reply) {
        RecordingConfig.feed(h, reply.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void anEpcReplyIsPostedInTheChosenFormatAfterSetup() {
        ScanSettings2 settings = new ScanSettings2();
        settings.epcPostingFormat = ScannerConstants.dataModes[3];  // DEC
        ScannerHandler h = configured(settings);
        assertEquals(".sa -s usr\r\n", rec.texts(103).get(0));
        assertEquals(1, rec.of(156).size());
        reply(h, "EP: 00FF\r\n");
        assertEquals("255", rec.texts(115).get(0));
    }

    @Test
    public void withTidPostingTheTidIsReadAndPostedAfterTheEpc() {
        ScanSettings2 settings = new ScanSettings2();
        settings.separator = ScannerConstants.dataModes[1];  // TID in HEX
        settings.delimiter = ScannerConstants.separators[2];  // comma
        ScannerHandler h = configured(settings);
        reply(h, "EP: E200AABB\r\n");
        String read = rec.texts(103).get(rec.of(103).size() - 1);
        assertEquals(".rd -x -db tid -do 0000 -ql all -dl 06 -qs s3 -sb epc -sd E200AABB -sl 20 -so 0020  -st s3\r\n", read);
        reply(h, "CS: " + read);
        reply(h, "RD: E2801105200012345678\r\n");
        assertEquals("E200AABB,E2801105", rec.texts(115).get(0));
    }
}
