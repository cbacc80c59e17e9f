package profiles;

import rfid.scanner.ScannerHandler;
import app.device.config.DeviceConfig;

import nfc.chip.FrameBuilder;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared owner of the NF4 tag-type store: which tag types the NF4 reader searches for. It is
 * kept in the JSON file DeviceConfig.nf4CredTypeFormatName, e.g.
 * {"TagTypes":[{"TagType":"LFTAG_EM4102","Enabled":1}, ...]}.
 */
public class ProfileManager {
    public TagStore profileStore = new TagStore();

    static ProfileManager instance;

    Context context = null;

    private ProfileManager(Context ctx) {
        context = ctx.getApplicationContext();
    }

    /**
     * The first caller's context is kept. Later calls return the same instance and ignore ctx.
     */
    public static ProfileManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new ProfileManager(ctx);
        }
        return instance;
    }

    /**
     * Reads the store from its file. A missing or unreadable file gives every tag type of the NF4
     * table, enabled.
     */
    public void load() {
        ScannerHandler.log.print("NF4CredTypeProfile.load\n");
        if (!profileStore.loadFile(DeviceConfig.nf4CredTypeFormatName)) {
            ScannerHandler.log.print("NF4CredTypeProfile.load default tag types\n");
            profileStore.loadDefaults();
        }
    }

    public void save() {
        ScannerHandler.log.print("NF4CredTypeProfile.save\n");
        profileStore.saveFile(DeviceConfig.nf4CredTypeFormatName);
    }

    /**
     * The tag entries in file order, with their JSON form.
     */
    public static class TagStore {
        private ArrayList<TagEntry> tagEntries = new ArrayList<TagEntry>();

        /**
         * Returns the live list, not a copy: entries edited by callers are what save writes.
         */
        public ArrayList<TagEntry> getTagEntries() {
            return tagEntries;
        }

        void loadDefaults() {
            tagEntries.clear();
            for (int i = 0; i < FrameBuilder.getTagTypeCount(); i++) {
                tagEntries.add(new TagEntry(FrameBuilder.getTagTypeName(i), 1));
            }
        }

        /**
         * Returns true only when the file exists and parses; the entries are then replaced by the
         * file's.
         */
        boolean loadFile(String path) {
            File file = new File(path);
            if (!file.exists()) {
                return false;
            }
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] content = new byte[(int) file.length()];
                int read = 0;
                while (read < content.length) {
                    int n = fis.read(content, read, content.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                fis.close();
                JSONArray types = new JSONObject(new String(content, 0, read, StandardCharsets.UTF_8)).getJSONArray("TagTypes");
                ArrayList<TagEntry> entries = new ArrayList<TagEntry>();
                for (int i = 0; i < types.length(); i++) {
                    JSONObject item = types.getJSONObject(i);
                    entries.add(new TagEntry(item.getString("TagType"), item.getInt("Enabled")));
                }
                tagEntries = entries;
                return true;
            } catch (IOException | JSONException e) {
                ScannerHandler.log.printf("NF4CredTypeProfile.load exception: %s\n", e.toString());
                return false;
            }
        }

        boolean saveFile(String path) {
            try {
                JSONArray types = new JSONArray();
                for (TagEntry entry : tagEntries) {
                    JSONObject item = new JSONObject();
                    item.put("TagType", entry.getTagType());
                    item.put("Enabled", entry.getEnabled());
                    types.put(item);
                }
                JSONObject json = new JSONObject();
                json.put("TagTypes", types);
                try (FileOutputStream fos = new FileOutputStream(new File(path), false)) {
                    fos.write(json.toString().getBytes(StandardCharsets.UTF_8));
                    fos.flush();
                }
                return true;
            } catch (IOException | JSONException e) {
                ScannerHandler.log.printf("NF4CredTypeProfile.save exception: %s\n", e.toString());
                return false;
            }
        }
    }
}
