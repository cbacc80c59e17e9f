package nfc.chip;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.device.config.DeviceConfig;
import logging.Logger2;
import profiles.ProfileManager;
import rfid.scanner.ScannerHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;

/** The NF4 tag-type store: which tag types the NF4 reader is told to search for. */
@RunWith(RobolectricTestRunner.class)
public class TagTypeStoreTest {

    @Test
    public void aTagTypeDisabledAndSavedLeavesTheReadersSearchMasks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ScannerHandler.log = new Logger2();
        File file = new File(context.getFilesDir(), "nf4_cred_type_format.json");
        DeviceConfig.nf4CredTypeFormatName = file.getPath();
        int all = FrameBuilder.getTagTypeCount();
        // no file yet: every type is searched for
        assertEquals(all, FrameBuilder.countActiveTags(context));
        assertEquals("0502FFFFFF07FF070000\r", new String(FrameBuilder.setTagTypes(context), StandardCharsets.US_ASCII));

        ProfileManager store = ProfileManager.getInstance(context);
        store.profileStore.getTagEntries().get(0).setEnabled(0);   // LFTAG_EM4102, LF bit 0
        store.profileStore.getTagEntries().get(27).setEnabled(0);  // HFTAG_MIFARE, HF bit 0
        store.save();
        assertEquals(all - 2, FrameBuilder.countActiveTags(context));
        assertEquals("0502FEFFFF07FE070000\r", new String(FrameBuilder.setTagTypes(context), StandardCharsets.US_ASCII));

        // a file that doesn't parse gives every type again
        try (FileWriter w = new FileWriter(file)) {
            w.write("{\"TagTypes\":[");
        }
        assertEquals(all, FrameBuilder.countActiveTags(context));
    }
}
