package app.bluetooth;

import app.device.config.AppLog;

import net.lingala.zip4j.ZipFile;

import java.io.IOException;

/**
 * Zip files (zip4j)
 */
public abstract class ZipArchive
{
    /**
     * Extracts every entry of the zip file into the folder. Errors are logged, not thrown.
     *
     * @param zipPath
     * @param dirPath
     * @param password used for encrypted entries
     */
    public static void unzip(String zipPath, String dirPath, String password)
    {
        try (ZipFile zipFile = new ZipFile(zipPath, password.toCharArray()))
        {
            zipFile.extractAll(dirPath);
        }
        catch (IOException e)
        {
            if (AppLog.LOG != null)
            { AppLog.LOG.logf("ZipArchive.unzip[%s]: %s\n", zipPath, e.getMessage()); }
        }
    }
}
