package app.bluetooth;

import app.device.config.AppLog;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Files of the SDM: its storage folder, presence checks and copies
 */
public abstract class FileUtils
{
    /**
     * The folder that holds the SDM's databases and its media/alarms folder: the app's external
     * files folder, or its internal files folder when there is no external storage. No trailing
     * slash.
     *
     * @param context
     * @return
     */
    public static String getBaseDir(Context context)
    {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
        { dir = context.getFilesDir(); }
        return dir.getAbsolutePath();
    }

    /**
     * Is there a file or folder at this path?
     *
     * @param path
     * @return false for a null or empty path
     */
    public static boolean exists(String path)
    {
        if (path == null || path.length() == 0)
        { return false; }
        return new File(path).exists();
    }

    /**
     * Copies a file into a folder under the same file name
     *
     * @param srcPath
     * @param dstDir    created when missing
     * @param overwrite an existing file of that name is replaced only when true
     * @return true when the file is there after the call
     */
    public static boolean copyFile(String srcPath, String dstDir, boolean overwrite)
    {
        File src = new File(srcPath);
        File dir = new File(dstDir);
        File dst = new File(dir, src.getName());

        if (dst.exists() && !overwrite)
        { return true; }

        if (!dir.exists())
        { dir.mkdirs(); }

        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst))
        {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
            { out.write(buffer, 0, n); }
        }
        catch (IOException e)
        {
            if (AppLog.LOG != null)
            { AppLog.LOG.logf("FileUtils.copyFile[%s -> %s]: %s\n", srcPath, dstDir, e.getMessage()); }
            return false;
        }
        return true;
    }
}
