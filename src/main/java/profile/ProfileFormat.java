/*
 * One format entry of a profile: a numeric id plus a start bit and bit count, backed by a map of
 * string parameters. The constructor parses the two bit values out of that map. buildJson writes
 * them back into the map before serializing the entry as a name and a one-element params array.
 * Equality and hashing use the id alone, which is how ProfileManager's merge decides that two
 * formats match.
 */
package profile;

import android.content.Context;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFormat {
    protected String json = "";

    protected HashMap params = new HashMap();
    protected int formatId = 0;
    protected int startBit = 0;
    protected int bitCount = 0;

    protected static Context appContext;

    public static ProfileFormat create(int formatId, HashMap params) {
        return new ProfileFormat(formatId, params);
    }

    public ProfileFormat(int formatId, HashMap params) {
        this(params);
        this.formatId = formatId;
    }

    /**
     * Both "bit_count" and "start_bit" must hold decimal strings; a missing or non-numeric value
     * makes Integer.valueOf throw NumberFormatException. The map is kept rather than copied, so
     * writeParamsToMap later writes into the caller's map.
     */
    public ProfileFormat(HashMap params) {
        this.params = params;

        bitCount = Integer.valueOf((String) params.get("bit_count"));
        startBit = Integer.valueOf((String) params.get("start_bit"));
    }

    public static void setAppContext(Context ctx) {
        appContext = ctx;
    }

    public String describeBits(int bits) {
        return bits+"-bit";
    }

    /**
     * For id 26, start bit 1 and bit count 26, json gets Format "26-bit" and params
     * [{"start_bit":"1","bit_count":"26"}] plus any other map entries. If building fails, json
     * keeps its previous value.
     */
    public void buildJson() {
        writeParamsToMap();

        try {
            JSONObject jsonFormat = new JSONObject();
            String mapString = ProfileStore.mapToJsonString(params);
            JSONArray params = new JSONArray(mapString);

            try {
                jsonFormat.put("Format", getFormatName());
                jsonFormat.put("params", params);
                json = jsonFormat.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int getBitCount() {
        return bitCount;
    }

    /**
     * Two formats with the same id are equal even when their bits or params differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProfileFormat that = (ProfileFormat) o;
        return formatId == that.formatId;
    }

    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
    }

    public int getFormatId() {
        return formatId;
    }

    public void setStartBit(int startBit) {
        this.startBit = startBit;
    }

    @Override
    public int hashCode() {
        return Objects.hash(formatId);
    }

    public String getJson() {
        return json;
    }

    public String getFormatName() {
        return describeBits(formatId);
    }

    public int getStartBit() {
        return startBit;
    }

    public void writeParamsToMap() {
        params.put("start_bit", String.valueOf(startBit));
        params.put("bit_count", String.valueOf(bitCount));
    }
}
