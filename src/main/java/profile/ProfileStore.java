/*
 * Static helpers that move a Profile between JSON text, a file on disk and the bundled raw
 * resource. The JSON is an object with name, application, platform and apiVersion strings plus a
 * Formats array. Each Formats entry carries a Format name and a params array of string-valued
 * objects. Each loader sets the profile's json and parses the header, and only if that succeeds
 * rebuilds the formats with parseFormats. Saving runs the other way: saveProfileFile has the
 * profile serialize itself through serializeProfile and formatsToJsonArray, then writes the text.
 */
package profile;

import app.R;
import rfid.scanner.ScannerHandler;
import app.device.config.DeviceConfig;

import android.content.Context;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProfileStore {

    /**
     * All entries go into one object wrapped in a one-element array: {"start_bit":"1"} becomes
     * [{"start_bit":"1"}], and an empty map gives [{}]. Every value is cast to String, so any
     * other value type throws ClassCastException.
     */
    public static final String mapToJsonString(HashMap map) {
        JSONArray jsonArray = new JSONArray();
        String[] keys = new String[map.size()];
        keys = (String[]) map.keySet().toArray(keys);

        JSONObject item = new JSONObject();
        for (String key : keys) {
            String value = (String) map.get(key);
            try {
                item.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        jsonArray.put(item);
        return jsonArray.toString();
    }

    /**
     * Each format rebuilds its own JSON, which is then parsed back into an object. A format whose
     * text fails to parse, such as an empty json left by a failed build, is logged and left out of
     * the array.
     */
    public static final JSONArray formatsToJsonArray(Profile profile) {

        JSONArray jsonArray = new JSONArray();
        int itemCount = profile.getFormatCount();
        ScannerHandler.log.printf("PACSProfileEngine. generateFormats %d\n", itemCount);
        for (int i = 0; i < itemCount; i++)
            try {
                ProfileFormat item = profile.getFormat(i);
                item.buildJson();
                String json = item.getJson();
                ScannerHandler.log.printf("PACSProfileEngine. generateFormats %s\n", json);
                JSONObject jsItem = new JSONObject(json);
                jsonArray.put(jsItem);


            } catch (JSONException e) {
                ScannerHandler.log.print("PACSProfileEngine. generateFormats JSONException\n");
                e.printStackTrace();
            }
        return jsonArray;
    }

    /**
     * Reads the bundled resource into profile without writing any file, joining lines with no
     * separator. An empty resource only logs and leaves profile untouched, and an IOException is
     * ignored.
     */
    public static final void loadDefaultFromResources(Context ctx, Profile profile) {
        Resources res = ctx.getResources();
        InputStream is = res.openRawResource(R.raw.default_profile);
        InputStreamReader inputStreamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            if (sb.length() > 0) {
                ScannerHandler.log.print("loadDefaultProfile WFR file loaded.\n");
                ScannerHandler.log.print("profiles cleared\n");
                profile.setJson(sb.toString());
                if (parseProfileHeader(profile)) {
                    parseFormats(profile);
                } else {
                    ScannerHandler.log.print("Detected bad profile - terminated.\n");
                }
            } else ScannerHandler.log.print("no profiles loaded.\n");
            reader.close();
            inputStreamReader.close();
            is.close();
        } catch (IOException e) {
        }
    }

    /**
     * Needs both a Format string and a params array; without either, the entry is dropped. Keys
     * from every params object go into one map, and a later duplicate key replaces an earlier one.
     */
    public static final void parseFormat(JSONObject actionObject, Profile profile) {

        JSONArray params = null;
        HashMap map = new HashMap();
        String type = null;
        try {
            type = actionObject.getString("Format");
        } catch (JSONException e) {
            e.printStackTrace();
            ScannerHandler.log.printf("parseFormat JSONObject constructor exception: %s\n", e.toString());
            return;
        }

        try {
            params = actionObject.getJSONArray("params");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        try {
            int paramsCount = params.length();
            for (int i = 0; i < paramsCount; i++) {
                JSONObject param = params.getJSONObject(i);
                JSONArray names = param.names();
                for (int j = 0; j < names.length(); j++) {
                    String key = names.getString(j);
                    String value = param.getString(key);
                    map.put(key, value);
                }
            }
            // the format id is the leading two digits of the format name
            if (type.length() >= 2) {
                String b = type.substring(0, 2);
                try {
                    // For "26-bit" this gives 26, while "4-bit" yields "4-", which throws, so the
                    // entry is skipped. The same catch drops an entry whose params lack a numeric
                    // start_bit or bit_count, because the ProfileFormat constructor throws
                    // NumberFormatException.
                    int bits = Integer.parseInt(b);
                    ProfileFormat format = ProfileFormat.create(bits, map);
                    if (format != null) {
                        profile.addFormat(format);
                    }
                } catch (NumberFormatException e) {
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ScannerHandler.log.printf("parseAction JSONObject constructor exception: %s\n", e.toString());
        }
    }

    /**
     * Returns true only when the file exists, has content and its header parses. The whole file is
     * read in 1 KB chunks and decoded with the platform default charset. A missing file returns
     * false and leaves profile untouched.
     */
    public static final boolean loadProfileFile(Profile profile, String path) {
        ScannerHandler.log.print("loadProfiles\n");
        boolean result = false;
        File profilesFile = new File(path);
        try {
            if (profilesFile.exists()) {
                FileInputStream fis = new FileInputStream(profilesFile);
                byte buf[] = new byte[1024];
                int sz0 = 0;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                while ((sz0 = fis.read(buf)) > 0) {
                    bos.write(buf, 0, sz0);
                }
                String content = new String(bos.toByteArray());
                if (content.length() > 0) {
                    ScannerHandler.log.print("PACS Profile file loaded.\n");
                    ScannerHandler.log.print("profiles cleared\n");
                    profile.setJson(content);
                    if (parseProfileHeader(profile)) {
                        parseFormats(profile);
                        result = true;
                    } else {
                        ScannerHandler.log.print("Detected bad profile - terminated.\n");
                        result = false;
                    }
                } else ScannerHandler.log.print("no profiles loaded.\n");
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            ScannerHandler.log.printf("File exception: %s\n", e.toString());
        }
        return result;
    }

    /**
     * Puts name, application, platform, apiVersion and Formats into json; description is not
     * written.
     */
    public static final void serializeProfile(Profile profile) {

        JSONObject jsonProfile = new JSONObject();

        try {
            jsonProfile.put("name", profile.getName());
            jsonProfile.put("application", profile.getApplication());
            jsonProfile.put("platform", profile.getPlatform());
            jsonProfile.put("apiVersion", profile.getApiVersion());
            JSONArray jsonArray = formatsToJsonArray(profile);
            jsonProfile.put("Formats", jsonArray);
            profile.setJson(jsonProfile.toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like loadDefaultFromResources, but after a good parse it saves the profile to the
     * profile file so the next loadProfileFile finds it. The file receives the re-serialized
     * objects, not the raw resource text.
     */
    public static final void loadBundledProfile(Context ctx, Profile profile) {
        Resources res = ctx.getResources();
        InputStream is = res.openRawResource(R.raw.default_profile);
        InputStreamReader inputStreamReader = new InputStreamReader(is);
        BufferedReader reader = new BufferedReader(inputStreamReader);
        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            if (sb.length() > 0) {
                ScannerHandler.log.print("default WFR file loaded.\n");
                ScannerHandler.log.print("profiles cleared\n");
                profile.setJson(sb.toString());
                if (parseProfileHeader(profile)) {
                    parseFormats(profile);
                    saveProfileFile(profile, DeviceConfig.nf4PacsFormatName);
                } else {
                    ScannerHandler.log.print("Detected bad profile - terminated.\n");
                }
            } else ScannerHandler.log.print("no profiles loaded.\n");
            reader.close();
            inputStreamReader.close();
            is.close();
        } catch (IOException e) {
        }
    }

    /**
     * Serializes the profile first and then replaces any existing file content; returns false if
     * writing throws.
     */
    public static final boolean saveProfileFile(Profile profile, String path) {
        ScannerHandler.log.print("saveProfile\n");
        boolean result = false;
        profile.saveToJson();
        File file = new File(path);
        try {
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(profile.getJson().getBytes());
                fos.flush();
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            ScannerHandler.log.printf("File exception: %s\n", e.toString());
        }
        return result;
    }

    public static final void parseFormats(Profile profile) {
        JSONObject jsonObject = null;
        JSONArray actionsList = null;
        // Formats are cleared before parsing, so JSON that fails to parse leaves the list empty. A
        // Formats entry that isn't an object stops the loop, and the entries added before it are
        // kept.
        profile.clearFormats();
        try {
            jsonObject = new JSONObject(profile.getJson());
            actionsList = jsonObject.getJSONArray("Formats");
            int actionCount = actionsList.length();
            for (int i = 0; i < actionCount; i++) {
                parseFormat(actionsList.getJSONObject(i), profile);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            ScannerHandler.log.printf("parseActions JSONObject constructor exception: %s\n", e.toString());
        }
    }

    /**
     * All four header keys must be present as strings. They are set in order, so a failure partway
     * leaves the earlier ones already changed, and description is never read.
     */
    public static final boolean parseProfileHeader(Profile profile) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(profile.getJson());
            profile.setName(jsonObject.getString("name"));
            profile.setApplication(jsonObject.getString("application"));
            profile.setPlatform(jsonObject.getString("platform"));
            profile.setApiVersion(jsonObject.getString("apiVersion"));
        } catch (JSONException e) {
            ScannerHandler.log.printf("parseProfile JSONObject constructor exception: %s\n", e.toString());
            return false;
        }
        return true;
    }
}
