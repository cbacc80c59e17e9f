package logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import com.elremex.SDM.LogcatLogger;

@RunWith(RobolectricTestRunner.class)
public class Logger2Test {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void linesLoggedAfterStartAreInTheFileAndReachTheListener() throws Exception {
        Logger2 log = new Logger2();
        log.addListener(new LogcatLogger());
        log.log("before start\n");

        assertTrue(log.start(dir.getRoot().getPath(), true));
        log.log("=== Start log ===\n");
        log.logFormat("Thread %d Message %s\n", 7, "boom");
        log.dumpBytes(new byte[] {0x02, (byte) 0xAB});
        log.close();

        String file = new String(Files.readAllBytes(new File(log.getFileName()).toPath()), StandardCharsets.UTF_8);
        assertEquals("=== Start log ===\nThread 7 Message boom\n02 AB \n", file);
        assertEquals(4, ShadowLog.getLogsForTag("SDM LOG").size());
        assertEquals("Thread 7 Message boom\n", ShadowLog.getLogsForTag("SDM LOG").get(2).msg);
    }
}
