package app;

import static com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Message;

import app.weldalia.TagData;

import com.garrobex.serialdevicemanager.bluetoothspp.SdmRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** LLRP readers (addresses without a colon) connected through the SDM facade: the code's own simulated reader and a reader's reports. */
@RunWith(RobolectricTestRunner.class)
public class LlrpReaderTest {

    @Test
    public void theSimulatedReadersTagsArePosted() throws Exception {
        SdmRecorder sdm = new SdmRecorder();
        // an address containing "test" starts the simulated reader
        assertEquals(0, sdm.sdm.connect("test-reader", "LLRP reader"));
        // its java.util.Timer runs in real time: configured after 2.8 s, then four tags every 3 s
        for (int i = 0; i < 3 && sdm.data.size() < 4; i++) await(() -> sdm.data.size() >= 4);
        assertTrue(sdm.states.contains("test-reader 3"));
        assertEquals(Arrays.asList("test-reader 1 -1 111", "test-reader 1 -1 222", "test-reader 1 -1 333",
                "test-reader 1 -1 444"), sdm.data.subList(0, 4));
        assertEquals(0, sdm.sdm.disconnect("test-reader"));
        SdmRecorder.idle();
    }

    @Test
    public void reportsUnderTheRssiThresholdOrFromADisabledAntennaAreDropped() throws Exception {
        SdmRecorder sdm = new SdmRecorder();
        String reader = "10.0.0.7";
        assertEquals(0, sdm.sdm.connect(reader, "LLRP reader"));
        // as the threshold screen sets them: antenna 2 needs -50, antenna 3 is off
        LlrpManager llrp = LlrpManager.peekInstance();
        assertEquals(0, llrp.setThresholdRssi(reader, 2, -50));
        assertEquals(0, llrp.enableAntenna(reader, 3, false));

        // the reader's session hands its tag reports to the client's handler
        ArrayList<TagData> reports = new ArrayList<>(Arrays.asList(new TagData(reader, "111", "", 1, -70),
                new TagData(reader, "222", "", 2, -60), new TagData(reader, "223", "", 2, -40),
                new TagData(reader, "333", "", 3, -10)));
        Message.obtain(llrp.llrpClient.sharedHandler, 157, 11, 0, reports).sendToTarget();
        assertTrue(await(() -> sdm.data.size() >= 2));
        SdmRecorder.idle();
        assertEquals(Arrays.asList(reader + " 1 -1 111", reader + " 1 -1 223"), sdm.data);
        assertEquals(0, sdm.sdm.disconnect(reader));
    }
}
