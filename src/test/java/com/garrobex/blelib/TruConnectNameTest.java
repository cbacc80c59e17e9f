package com.garrobex.blelib;

import static com.garrobex.blelib.BleLink.ADDR;
import static com.garrobex.blelib.BleLink.MODE;
import static com.garrobex.blelib.BleLink.TX;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The BLE name of a TruConnect device, read in remote command mode (BleClient.lookupCode).
 */
@RunWith(RobolectricTestRunner.class)
public class TruConnectNameTest {

    @Test
    public void theNameIsReadInCommandModeAndTheDeviceGoesBackToStreamMode() {
        BleLink b = new BleLink();
        b.connect();
        assertEquals(0, b.client.lookupCode(ADDR));
        BleLink.idle();
        b.notify(MODE, new byte[] {3});
        // a reply can come in pieces
        b.notify(TX, "R000009\r\nSucc");
        b.notify(TX, "ess\r\n");
        b.notify(TX, "R000009\r\nSuccess\r\n");
        b.notify(TX, "R000007\r\nTRU-7\r\n");
        b.notify(MODE, new byte[] {1});
        assertEquals(Arrays.asList("\u0003", "set sy c h 1\r\n", "set sy c e 0\r\n", "get us v\r\n", "\u0001"), b.written);
        assertEquals(Arrays.asList("name 1", "name 2", "name 3", "name 4 TRU-7", "name 5", "name 6"), b.of("name"));
        assertEquals(0, b.of("data").size());

        // afterwards the device's data reaches the app again
        b.notify(TX, "123\r\n");
        assertEquals(1, b.of("data").size());
    }

    @Test
    public void anErrorReplyIsReportedAndSilenceFailsTheLookup() {
        BleLink b = new BleLink();
        b.connect();
        b.client.lookupCode(ADDR);
        BleLink.idle();
        b.notify(MODE, new byte[] {3});
        b.notify(TX, "R300017\r\nUnknown command\r\n");
        assertEquals("name 7 Unknown command", b.of("name").get(3));

        // a device that stops answering: the lookup fails after 6.5 s
        b.client.lookupCode(ADDR);
        BleLink.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6500));
        int n = b.of("name").size();
        assertEquals(Arrays.asList("name 0", "name 6"), b.of("name").subList(n - 2, n));
    }
}
