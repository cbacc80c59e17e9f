package app.profile;

import rfid.scanner.ScannerHandler;
import app.device.config.DeviceConfig;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileEngine
{

    static ProfileEngine inst;

    public ProfileInfo profile= new ProfileInfo();

    List items = Collections.synchronizedList(new ArrayList());

    Context context=null;

    private ProfileEngine(Context context)
    {
      BitFormat.setContext(context.getApplicationContext());
      // Keeps the application context, since the instance lives as long as the process. BitFormat
      // receives the application context as well.
      this.context=context.getApplicationContext();
    }

    /**
     * Lazy singleton without locking. Only the first context passed is used; later ones are
     * ignored.
     */
    static public ProfileEngine getInstance(Context context)
    {
        if (null==inst)
        {
            inst=new ProfileEngine(context);
        };
        return inst;
    }

    private void loadDefaultProfile()
    {
        ProfileIo.loadDefaultAndSave(context,profile);
    }

    public void addFormat(BitFormat item){profile.addFormat(item);}

    public void load()
    {
        ScannerHandler.log.print("FACProfileEngine.load\n");
        ScannerHandler.log.print("FACProfileEngine.try load profile from folder\n");
        // True only when the file exists and its header parses. loadProfile clears formats before
        // parsing, so the reread after a merge replaces them rather than adding duplicates.
        boolean res=ProfileIo.loadProfile(profile, DeviceConfig.nf4FacFormatName);
        ScannerHandler.log.printf("FACSProfileEngine.try load profile from folder %B\n",res);
        if (res)
        {
            // Если версия файла профиля в папке старее версии ресурса, то дополняем его форматами из ресурса
            boolean resolve=mergeProfiles();
            if (resolve)
            {
                // Перечитываем профиль, если он был перезаписан
                ProfileIo.loadProfile(profile, DeviceConfig.nf4FacFormatName);
            }
        }
        // Если профиля нет в папке, то формируем его из ресурса.
        if (!res)
        {
            ScannerHandler.log.print("FACProfileEngine.try load default profile\n");
            // This fallback also writes the resource profile to the file, so the next load finds
            // it there.
            loadDefaultProfile();
        }
    }

    /**
     * Returns true only when formats were added and the file rewritten. Resource formats are
     * matched by formatId: folder ids {26,34} against resource {26,34,37} adds 37 and raises the
     * folder apiVersion to the resource's.
     */
    public boolean mergeProfiles()
    {
        // Сравнение версии профиля из папки с версией профиля из ресурсов
        ProfileInfo source = new ProfileInfo();
        ProfileInfo target = new ProfileInfo();
        ProfileIo.loadProfile(source,DeviceConfig.nf4FacFormatName);
        ProfileIo.loadDefaultResource(context,target);

        boolean result=false;
        try {
            if (Integer.parseInt(source.getApiVersion()) < Integer.parseInt(target.getApiVersion())) // Если версия в папке старее, чем версия ресурса, то добавляем недостающие форматы из ресурса
            {
                ScannerHandler.log.printf("FacProfileEngine.merge %s, %s\n", source.getApiVersion(), target.getApiVersion());
                ArrayList<BitFormat> df = target.getFormats();
                ArrayList<BitFormat> mf = source.getFormats();
                df.removeAll(mf);
                // With nothing to add, the stored version stays older, so this comparison runs
                // again on every load.
                if (df.size()>0)
                {
                    for (BitFormat item:df)
                    {
                        source.addFormat(item);
                    }
                    source.setApiVersion(target.getApiVersion());
                    ProfileIo.saveProfile(source, DeviceConfig.nf4FacFormatName);
                    ScannerHandler.log.printf("FacProfileEngine.merged, added %d items\n", df.size());
                    result = true;
                }
            }
        }
        catch (NumberFormatException e)
        {
            ScannerHandler.log.printf("FACSProfileEngine. mergeProfiles NumberFormatException %s , %s\n", source.getApiVersion(), target.getApiVersion());
        }
        return result;
    }

    public void save()
    {
        ScannerHandler.log.print("FACSProfileEngine. saveProfile\n");
        ProfileIo.saveProfile(profile,DeviceConfig.nf4FacFormatName);
    }
}
