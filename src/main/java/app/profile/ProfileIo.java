/*
 * Static helpers that move a ProfileInfo between objects and JSON text, reading from a file or a
 * raw resource and writing to a file. Loading stores the text on the profile, parses the four
 * header strings with parseProfileHeader and, only if that succeeds, rebuilds the format list with
 * parseFormats, which hands each array entry to parseFormat. Saving goes the other way: updateJson
 * calls buildProfileJson, which collects each BitFormat's own JSON through buildFormatsArray, and
 * the result is written over the target file. The text is an object with name, application,
 * platform, apiVersion and a Formats array of {Format, params} entries.
 */
package app.profile;

import app.PluralsIds;

import rfid.scanner.ScannerHandler;
import app.device.config.DeviceConfig;

import android.content.Context;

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

public abstract class ProfileIo
{
    // чтение и запись профилей в json формате



    public static final String mapToJsonString (HashMap mapValues)
    {
        // Packs every map entry into one JSON object wrapped in a one-element array, e.g.
        // {bit_count=26} becomes [{"bit_count":"26"}]. Keys and values are cast to String, and
        // JSONObject.put drops a key whose value is null.
        final JSONArray paramArrayObject = new JSONArray();

        String[] parsKeys = new String[mapValues.size()];
        parsKeys = (String[]) mapValues.keySet().toArray(parsKeys);
        final JSONObject paramsJanObject = new JSONObject();
        //отбираем все поля из карты
        for (int ka = 0; ka < parsKeys.length; ka++ )
        {
            final String strKa = (String) mapValues.get(parsKeys[ka]);
            try
            {
                paramsJanObject.put(parsKeys[ka], strKa) ;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            };
        }
        paramArrayObject.put(paramsJanObject);
        return paramArrayObject.toString();
    }

    /**
     * Builds one JSON object per format in list order; each format refreshes its text with
     * buildJson, that text is parsed back into an object here, and a format whose text fails to
     * parse is logged and left out.
     */
    public static final JSONArray buildFormatsArray(ProfileInfo profile)
    {
        JSONArray jsonFormatsArray = new JSONArray();
        final int itemsNumber = profile.getFormatCount();
        ScannerHandler.log.printf("FACProfileEngine. generateFormats %d\n", itemsNumber);
        for (int i=0; i<itemsNumber; i++)
        {
            try
            {
                profile.getFormat(i).buildJson();
                ScannerHandler.log.printf("FACProfileEngine. generateFormats %s\n",profile.getFormat(i).getJson());
                JSONObject jsonFormatObject= new JSONObject(profile.getFormat(i).getJson());
                jsonFormatsArray.put(jsonFormatObject);
            }
            catch (JSONException e)
            {
                ScannerHandler.log.print("FACProfileEngine. generateFormats JSONException\n");
                e.printStackTrace();
            }
        }
        return jsonFormatsArray;
    }

    /**
     * ProfileEngine.mergeProfiles reads the bundled version through this. readLine drops line
     * breaks, so lines are joined with no separator, and an IOException is swallowed, leaving the
     * profile as far as it got.
     */
    public static final void loadDefaultResource(Context context,ProfileInfo profile)
    {
        // считывание профиля по умолчанию из ресурса
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        try
        {
            inputStream = context.getResources().openRawResource(PluralsIds.pluralsD);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                sb.append(line);
            }
            // An empty resource leaves the profile untouched.
            if (sb.length() > 0)
            {
                ScannerHandler.log.print("loadDefaultProfile FAC file loaded.\n");
                ScannerHandler.log.print("profiles cleared\n");
                profile.setJson(sb.toString());
                // Formats are parsed only after the header succeeds; on failure json holds the new
                // text but the format list keeps its previous entries.
                if (parseProfileHeader(profile))
                {
                    parseFormats(profile);
                    // тут не сохраняем!!!! а только возвращаем в буфер
                } else
                {
                    ScannerHandler.log.print("Detected bad profile - terminated.\n");
                }
            } else
            {
                ScannerHandler.log.print("no profiles loaded.\n");
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e)
        {
        }

    }
    /**
     * Turns one {Format, params} object into a BitFormat and appends it; a missing Format string
     * or params array is logged and the entry skipped.
     */
    public static final void parseFormat(JSONObject formatOject, ProfileInfo profile)
    {
        JSONObject jsobj;
        JSONArray jarray;
        String formatName;
        HashMap parsVector ;

        parsVector = new HashMap() ;
        try
        {
            formatName = ((JSONObject)formatOject).getString("Format");
        }
        catch (JSONException e2)
        {
            e2.printStackTrace();
            ScannerHandler.log.printf("parseFormat JSONObject constructor exception: %s\n", e2.toString());
            return ;
        }

        try
        {
            jarray = formatOject.getJSONArray("params");
        } catch (JSONException e1)  {e1.printStackTrace();return;}

        try
        {
            int parsArrLength=jarray.length();
            // All objects in the params array are merged into one map, and a key repeated in a
            // later object overwrites the earlier value.
            for (int pa=0;pa<parsArrLength; pa++)
            {
                jsobj = jarray.getJSONObject(pa);
                JSONArray ParsJsonKeys = jsobj.names();
                for (int k=0; k<ParsJsonKeys.length(); k++)
                {
                    String pk=ParsJsonKeys.getString(k);
                    parsVector.put(ParsJsonKeys.getString(k), jsobj.getString(pk));
                }
            }
            //это блок создания формата
            if (formatName.length() >= 2)
            {
                String prefixFormatID = formatName.substring(0, 2);
                try
                {
                    final int formatID = Integer.parseInt(prefixFormatID);
                    BitFormat newBitFormat = BitFormat.create(formatID, parsVector);
                    if(newBitFormat!=null)
                    {
                        profile.addFormat(newBitFormat);
                    }
                } catch (NumberFormatException e) {}
            }
            //конец блока создания формата
        }
        catch (JSONException e2)
        {
            e2.printStackTrace();
            ScannerHandler.log.printf("parseAction JSONObject constructor exception: %s\n", e2.toString());
        }
    }

    /**
     * Returns true when the file exists, is non-empty and its header parses; errors in single
     * formats do not change the result. A missing file returns false without touching the profile.
     */
    public static final boolean loadProfile(ProfileInfo profile, String fileName)
    {
        FileInputStream fin = null;
        ScannerHandler.log.print("loadProfiles\n");
        boolean result=false;
        File file = new File(fileName);
        try
        {
            if (file.exists())
            {
                fin = new FileInputStream(file);
                byte[] bytes = new byte[1024];
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                int fileSize;

                while((fileSize = fin.read(bytes)) > 0)
                {
                    buffer.write(bytes, 0, fileSize);
                }
                // Decodes with the platform default charset, the same one saveProfile encodes
                // with.
                String output = new String(buffer.toByteArray());
                if (output.length() > 0)
                {
                    ScannerHandler.log.print("FAC Profile file loaded.\n");
                    ScannerHandler.log.print("profiles cleared\n");
                    profile.setJson(output);
                    if (parseProfileHeader(profile))
                    {
                        result=true;
                        parseFormats(profile);
                    }
                    else
                    {
                        ScannerHandler.log.print("Detected bad profile - terminated.\n");
                    }
                } else
                {
                    ScannerHandler.log.print("no profiles loaded.\n");
                }
                fin.close();
            }
        }
        catch(IOException e)
        {
            e.printStackTrace();
            ScannerHandler.log.printf("File exception: %s\n", e.toString());
        }
        return result;
    }

    /**
     * Writes only name, application, platform, apiVersion and Formats. JSONObject.put drops a key
     * whose value is null and parseProfileHeader requires name, so the name must be set before
     * saving for the file to load back as a good profile.
     */
    public static final void buildProfileJson(ProfileInfo profile)
    {
        JSONObject jsonProfile = new JSONObject();
        try
        {

            jsonProfile.put("name",profile.getName());
            jsonProfile.put("application", profile.getApplication());
            jsonProfile.put("platform", profile.getPlatform());
            jsonProfile.put("apiVersion", profile.getApiVersion());
            jsonProfile.put("Formats", buildFormatsArray(profile));
            profile.setJson(jsonProfile.toString());
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * After a good parse the profile is saved to DeviceConfig.nf4FacFormatName. The file gets JSON
     * regenerated by buildProfileJson, not the resource text: unknown params survive because each
     * BitFormat writes back into its shared map, while header keys other than the four are not
     * kept.
     */
    public static final void loadDefaultAndSave(Context context,ProfileInfo profile)
    {
        // считывание профиля по умолчанию из ресурса с сохранением в файл
        InputStream inputStream;
        InputStreamReader inputStreamReader;
        BufferedReader bufferedReader;
        try
        {
            inputStream = context.getResources().openRawResource(PluralsIds.pluralsD);
            inputStreamReader = new InputStreamReader(inputStream);
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                sb.append(line);
            }
            if (sb.length() > 0)
            {
                ScannerHandler.log.print("default FAC file loaded.\n");
                ScannerHandler.log.print("profiles cleared\n");
                profile.setJson(sb.toString());
                if (parseProfileHeader(profile))
                {
                    parseFormats(profile);
                    saveProfile(profile,DeviceConfig.nf4FacFormatName);
                } else
                {
                    ScannerHandler.log.print("Detected bad profile - terminated.\n");
                }
            } else
            {
                ScannerHandler.log.print("no profiles loaded.\n");
            }
            bufferedReader.close();
            inputStreamReader.close();
            inputStream.close();
        } catch (IOException e)
        {
        }
    }

    /**
     * Regenerates json before writing so the file reflects the current objects; the stream opens
     * with append false, so an existing file is overwritten. Returns true only after write, flush
     * and close all succeed.
     */
    public static final boolean saveProfile(ProfileInfo profile,String fileName)
    {
        FileOutputStream fos = null;
        ScannerHandler.log.print("saveProfile\n");
        boolean saveSucceded=false;
        profile.updateJson();//формирует линию конфигурации в json
        File file = new File(fileName);
        try
        {
            file.createNewFile();
            fos = new FileOutputStream(file,false);
            fos.write(profile.getJson().getBytes());
            fos.flush();
            fos.close();
            saveSucceded=true;
        } catch (IOException e)
        {
            e.printStackTrace();
            ScannerHandler.log.printf("File exception: %s\n", e.toString());
        } finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                } catch (IOException e)
                {
                }
            }
        }
        return saveSucceded;
    }

    /**
     * Clears the list first so reloading does not stack formats. A JSON error at the top level or
     * in reaching an array element stops the loop, keeping formats already added; errors inside
     * one format are handled by parseFormat and skip only that entry.
     */
    public static final void parseFormats(ProfileInfo profile)
    {
        profile.clearFormats();//новый заход
        try
        {

            JSONObject jsonProfile = new JSONObject(profile.getJson());
            JSONArray jarray  = jsonProfile.getJSONArray("Formats");
            int jsonFormatsNo = jarray.length();
            for (int f=0;f<jsonFormatsNo;f++)
            {
                JSONObject formatArrayItem=jarray.getJSONObject(f);
                parseFormat(formatArrayItem,profile);
            }
        } catch (JSONException e2)
        {
            e2.printStackTrace();
            ScannerHandler.log.printf("parseActions JSONObject constructor exception: %s\n", e2.toString());
        }
    }

    /**
     * Requires all four header keys. Setters run in order, so if platform is missing, name and
     * application are already updated when false is returned.
     */
    public static final boolean parseProfileHeader(ProfileInfo profile)
    {
        JSONObject jsonProfile = null;
        boolean result=false;
        try
        {
            jsonProfile = new JSONObject(profile.getJson());
            profile.setName(jsonProfile.getString ("name"));
            profile.setApplication(jsonProfile.getString("application"));
            profile.setPlatform(jsonProfile.getString("platform"));
            profile.setApiVersion(jsonProfile.getString("apiVersion"));
            result=true;
        }
        catch (JSONException e)
        {
            ScannerHandler.log.printf("parseProfile JSONObject constructor exception: %s\n", e.toString());
        }
        return result;
    }

}
