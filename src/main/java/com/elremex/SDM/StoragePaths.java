/*
 * Static storage paths computed once at class load: the external storage directory with every
 * "/mnt" removed, for example "/mnt/sdcard" becoming "/sdcard", then the app and log paths under
 * it.
 */
package com.elremex.SDM;

import android.os.Environment;

public abstract class StoragePaths {
    public static final String externalDir    = Environment.getExternalStorageDirectory().getAbsolutePath().replace("/mnt", "");
    public static final String appDir         = externalDir + "/TestReactnative_files";
    public static final String logFile        = appDir      + "/TestRNLogFile.txt";
}
