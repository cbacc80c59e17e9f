package profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.device.config.AppLog;
import app.device.config.DeviceConfig;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import logging.Logger2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** NF4 PACS bit-format profiles: seeded from the bundled file, saved, loaded back and merged with a newer bundle. */
@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    @Test
    public void profileIsSeededSavedLoadedAndMergedWithANewerBundle() throws Exception {
        AppLog.LOG = new Logger2();
        Context app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "nf4_pacs_format.json");
        DeviceConfig.nf4PacsFormatName = file.getPath();
        ProfileManager pm = ProfileManager.getInstance(app);

        // no file yet: the bundled profile is used and written out
        pm.loadProfile();
        assertTrue(file.exists());
        assertEquals("1", pm.profile.getApiVersion());
        assertEquals(26, pm.profile.getFormat(0).getFormatId());

        // an added format is saved and read back
        HashMap params = new HashMap();
        params.put("start_bit", "1");
        params.put("bit_count", "35");
        pm.addFormat(new ProfileFormat(35, params));
        pm.saveProfile();
        Profile back = new Profile();
        assertTrue(ProfileStore.loadProfileFile(back, file.getPath()));
        assertEquals(2, back.getFormatCount());
        assertEquals(35, back.getFormat(1).getFormatId());

        // a file of an older version gets the bundled formats it lacks, and the bundle's version
        Files.writeString(file.toPath(), "{\"name\":\"PACS formats\",\"application\":\"Serial Device Manager\","
                + "\"platform\":\"Android\",\"apiVersion\":\"0\",\"Formats\":[{\"Format\":\"37-bit\","
                + "\"params\":[{\"start_bit\":\"1\",\"bit_count\":\"19\"}]}]}");
        pm.loadProfile();
        assertEquals("1", pm.profile.getApiVersion());
        assertEquals(2, pm.profile.getFormatCount());
        assertEquals(37, pm.profile.getFormat(0).getFormatId());
        assertEquals(26, pm.profile.getFormat(1).getFormatId());
        // the same bundle again adds nothing
        assertEquals(false, pm.mergeProfiles());
    }
}
