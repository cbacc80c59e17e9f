/*
 * Describes one bit-field format: a numeric id plus a start bit, a bit count and a delimiter, read
 * from a string-valued parameter map when it is constructed. The map is kept by reference, and
 * saveParams writes the current fields back into it before buildJson serialises it under a label
 * derived from the id. Equality and hashing use the id alone, so list operations such as removeAll
 * in mergeProfiles match formats by id only.
 */
package app.profile;

import android.content.Context;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BitFormat {

    /**
     * This is the same map object the caller passed in, not a copy, so saveParams also changes the
     * caller's map.
     */
    protected HashMap params;
    protected int formatId = 0;

    protected int startBit = 0;
    protected int bitCount = 0;
    protected String delimiter = ":";
    protected static Context appContext;
    /**
     * Stays empty until buildJson runs, and is rebuilt on every call.
     */
    protected String json ="";

    // Фабричный метод создания формата
    public static BitFormat create(final int newFormatId, HashMap newParams )
    {
        return new BitFormat(newFormatId, newParams);
    }

    // Метод записи в appContext
    public static void setContext (Context context)
    {
        appContext=context;
    }

    public void buildJson()
    {
        saveParams(); // Обновление полей в params
        try
        {
            JSONObject jo = new JSONObject();
            // mapToJsonString returns a one-element array holding all params, e.g.
            // [{"start_bit":"0","bit_count":"26","delimiter":":"}].
            JSONArray ja = new JSONArray( ProfileIo.mapToJsonString(params));
            try
            {
                jo.put("Format", getFormatName());
                jo.put("params", ja);
                json = jo.toString();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }catch(JSONException e){  e.printStackTrace();}
    }

    public int getBitCount(){return bitCount;}

    public int getFormatId(){return formatId;}

    /**
     * Formats the argument, not the field: getFormatName passes formatId, so an id of 12 yields
     * "12-bit", which parseFormat reads back as 12.
     */
    public String formatLabel(int bitCount)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toString(bitCount))
                .append("-bit")
        ;
        return sb.toString();
    }

    @Override
    public boolean equals(final Object o)
    {
        if( this == o) return true;
        if(o == null || getClass() != o.getClass()) return false;
        final BitFormat that = (BitFormat) o;
        return formatId == that.formatId;
    }

    public String getDelimiter(){return delimiter;}

    public String getJson(){return json;}

    public String getFormatName(){return formatLabel(formatId);}

    @Override
    public int hashCode(){return Objects.hash(formatId);}

    public int getStartBit(){return startBit;}

    // Метод записи bitCount
    public void setBitCount(int bitCount) {this.bitCount = bitCount;}

    // Метод записи delimiter
    public void setDelimiter(String str) {delimiter= str;}

    // Метод записи startBit
    public void setStartBit(int startBit) {this.startBit = startBit;}

    // Метод записи полей в params
    public void saveParams()
    {
        params.put("start_bit", String.valueOf(startBit));
        params.put("bit_count", String.valueOf(bitCount));
        params.put("delimiter", String.valueOf(delimiter));
    }

    // Конструктор: читает поля из карты параметров
    public BitFormat(HashMap newParams)
    {
        params = new HashMap();
        params = newParams;
        // Integer.valueOf throws NumberFormatException when bit_count or start_bit is missing or
        // not numeric, so the map must hold both as decimal strings; a missing delimiter becomes
        // the text "null".
        bitCount = Integer.valueOf((String) newParams.get("bit_count"));
        startBit = Integer.valueOf((String) newParams.get("start_bit"));
        delimiter = String.valueOf(newParams.get("delimiter"));
    }

    public BitFormat(int newFormatId, HashMap newParams)
    {
        this(newParams);
        formatId=newFormatId;
    }
}
