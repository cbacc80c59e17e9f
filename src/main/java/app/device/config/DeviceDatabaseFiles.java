/*
 * Locates the device database in an optional external directory and in the app's database
 * directory, and seeds the internal copy from the external one. The constructor builds all paths
 * first. initDatabase then unpacks the external zip or copies the plain database, and does so only
 * while the internal file is absent. close deletes suffixed zip copies from the export directory.
 * Both file-touching steps return early when storage permission is missing.
 */
package app.device.config;

import app.bluetooth.FileUtils;
import app.bluetooth.ZipArchive;

import android.content.Context;

import java.io.File;
import java.io.FilenameFilter;

public class DeviceDatabaseFiles {
    /**
     * Paths default to empty. The external ones stay empty when the external directory is null or
     * does not exist, and initDatabase reads an empty zip path as having no external source.
     */
    String internalDbPath = "";
    String internalDirPath = "";
    String externalZipPath = "";
    String externalDbPath = "";
    Context context;
    String externalDir;
    AppLog settings;

    public DeviceDatabaseFiles(Context context, String externalDir) {
        this.context = context;
        this.externalDir = externalDir;
        preparePaths();
        settings = InstanceHolder.getInstance();

    }

    /**
     * Accepts names that, once lowercased, start with the zip name and are strictly longer. The
     * exact zip file is therefore kept, and only variants such as the name plus a suffix are
     * matched. Only the candidate name is lowercased, so a match also depends on the case of
     * devicesZipName.
     */
    class ZipFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            return (name.toLowerCase().startsWith(DeviceConfig.devicesZipName))
                    && (name.length() > DeviceConfig.devicesZipName.length());
        }
    }

    // remove old zip files
    private void deleteTempZipFiles() {
        if (!settings.hasStoragePermission()) {
            return;
        }

        File workDir = new File(DeviceConfig.exportDir);
        FilenameFilter fileFilter = new ZipFileFilter();

        File[] myFiles = workDir.listFiles(fileFilter);

        // listFiles yields null when the directory is missing or cannot be listed, so nothing is
        // deleted then.
        if (myFiles != null) {
            if (myFiles.length > 0)
                AppLog.LOG.printf("SDM.clearTempZipDevicesFiles: %d files\n", myFiles.length);

            for (File file : myFiles) {
                file.delete();
            }
        }
    }

    // unzip external database to internal directory.
    private void unzipDatabase() {

        AppLog.LOG.printf("SDM.ZipArchive.unzip: \n%s\n%s\n", externalZipPath, internalDirPath);
        ZipArchive.unzip(externalZipPath, internalDirPath, "ZIP_PASSWORD_PLACEHOLDER");
    }

    private void preparePaths() {
        if (externalDir != null && FileUtils.exists(externalDir)) {
            externalZipPath = externalDir + "/" + DeviceConfig.devicesZipName;
            externalDbPath = externalDir + "/" + DeviceConfig.devicesSqlName;
        }

        internalDirPath = DeviceConfig.databaseDir;
        internalDbPath = internalDirPath + "/" + DeviceConfig.devicesSqlName;

        AppLog.LOG.printf("SDM.DevDbEncrypt.prepareDatabaseDevicesPaths:\nInternalDir: %s\nsInternalDatabaseFile: %s\nsExternalDatabaseFile: %s\nsExternalDatabaseZipFile: %s\n",
                internalDirPath, internalDbPath, externalDbPath, externalZipPath);

    }

    // check if there is sqlite database in external directory and copy it into application private directory.
    public void initDatabase() {
        AppLog.LOG.print("DevDbEncrypt.initDatabaseDevices\n");

        if (!settings.hasStoragePermission()) {
            return;
        }

        // Seeding happens only while no internal database exists, so an existing one is never
        // overwritten. When both the zip and the plain file exist, the zip is preferred.
        if (externalZipPath.length() > 0 && !FileUtils.exists(internalDbPath)) {
            if (FileUtils.exists(externalZipPath)) {
                unzipDatabase();
            } else if (FileUtils.exists(externalDbPath)) {
                FileUtils.copyFile(externalDbPath, internalDirPath, false);
            }
        }
    }

    // removes temporary zip files from the export directory.
    public void close() {
        AppLog.LOG.print("DevDbEncrypt.updateExternalDbDevZip\n");

        deleteTempZipFiles();
    }
}
