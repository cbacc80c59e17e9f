package app.profile;

import app.device.config.AppLog;
import app.device.config.DbConfig;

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
      BitFormat.setContext(context);
      // Keeps the application context, since the instance lives as long as the process. BitFormat
      // receives the context exactly as passed in.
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
        AppLog.LOG.print("FACProfileEngine.load\n");
        AppLog.LOG.print("FACProfileEngine.try load profile from folder\n");
        // True only when the file exists and its header parses. loadProfile clears formats before
        // parsing, so the reread after a merge replaces them rather than adding duplicates.
        boolean res=ProfileIo.loadProfile(profile, DbConfig.nf4FacFormatName);
        AppLog.LOG.printf("FACSProfileEngine.try load profile from folder %B\n",res);
        if (res)
        {
            // Если версия файла профиля в папке старее версии ресурса, то дополняем его форматами из ресурса
            boolean resolve=mergeProfiles();
            if (resolve)
            {
                // Перечитываем профиль, если он был перезаписан
                ProfileIo.loadProfile(profile, DbConfig.nf4FacFormatName);
            }
        }
        // Если профиля нет в папке, то формируем его из ресурса.
        if (!res)
        {
            AppLog.LOG.print("FACProfileEngine.try load default profile\n");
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
        ProfileIo.loadProfile(source,DbConfig.nf4FacFormatName);
        ProfileIo.loadDefaultResource(context,target);

        boolean result=false;
        try {
            if (Integer.parseInt(source.getApiVersion()) < Integer.parseInt(target.getApiVersion())) // Если версия в папке старее, чем версия ресурса, то добавляем недостающие форматы из ресурса
            {
                AppLog.LOG.printf("FacProfileEngine.merge %s, %s\n", source.getApiVersion(), target.getApiVersion());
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
                    ProfileIo.saveProfile(source, DbConfig.nf4FacFormatName);
                    AppLog.LOG.printf("FacProfileEngine.merged, added %d items\n", df.size());
                    result = true;
                }
            }
        }
        catch (NumberFormatException e)
        {
            AppLog.LOG.printf("FACSProfileEngine. mergeProfiles NumberFormatException %s , %s\n", source.getApiVersion(), target.getApiVersion());
        }
        return result;
    }

    public void save()
    {
        AppLog.LOG.print("FACSProfileEngine. saveProfile\n");
        ProfileIo.saveProfile(profile,DbConfig.nf4FacFormatName);
    }
}
