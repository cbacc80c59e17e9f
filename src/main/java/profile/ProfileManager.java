/*
 * Keeps one app-wide Profile and loads it from the profile file at DeviceConfig.nf4PacsFormatName,
 * falling back to the bundled default resource. When the file's apiVersion is below the bundled
 * one, mergeProfiles appends the bundled formats the file lacks and saves the file, and the
 * profile is then reloaded from it. saveProfile writes the current profile back to that same file.
 */
package profile;

import rfid.scanner.ScannerHandler;
import app.device.config.DeviceConfig;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProfileManager {
    public Profile profile = new Profile();

    List profiles = Collections.synchronizedList(new ArrayList());

    static ProfileManager instance;

    Context context = null;

    private ProfileManager(Context ctx) {
        // Only the application context is stored, and the same one is shared with ProfileFormat.
        ProfileFormat.setAppContext(ctx.getApplicationContext());
        context = ctx.getApplicationContext();
    }

    /**
     * Created on the first call; later calls return that instance and ignore their argument.
     */
    public static ProfileManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new ProfileManager(ctx);
        }
        return instance;
    }

    private void loadDefaultProfile(){
        ProfileStore.loadBundledProfile(context, profile);
    }

    public void addFormat(ProfileFormat pf) {
        profile.addFormat(pf);
    }

    public void loadProfile() {
        ScannerHandler.log.print("PACSProfileEngine.loadMGAP\n");
        ScannerHandler.log.print("PACSProfileEngine.try load profile from folder\n");
        boolean loaded = ProfileStore.loadProfileFile(profile, DeviceConfig.nf4PacsFormatName);
        ScannerHandler.log.printf("PACSProfileEngine.try load profile from folder %B\n", loaded);
        if (loaded) {
            // The merge writes to the file, not to this.profile, so the file is read again to pick
            // up the added formats.
            boolean merged = mergeProfiles();
            if (merged){
                // reload the merged profile file
                ProfileStore.loadProfileFile(profile, DeviceConfig.nf4PacsFormatName);
            }
        }
        // Reached when the file is absent, empty or has a bad header; loadBundledProfile also
        // writes the default profile to the file.
        if (!loaded) {
            ScannerHandler.log.print("PACSProfileEngine.try load default profile\n");
            loadDefaultProfile();
        }
    }

    /**
     * Returns true only when it rewrote the file, and both versions must parse as integers; an
     * empty version throws, is caught below and gives false. Example: a file at version "3" with
     * ids 26 and 34 against a bundled "4" with 26, 34 and 37 gets format 37 appended and its
     * version set to "4", then it is saved.
     */
    public boolean mergeProfiles() {
        Profile fileProfile = new Profile();
        Profile defaultProfile = new Profile();

        ProfileStore.loadProfileFile(fileProfile, DeviceConfig.nf4PacsFormatName);
        ProfileStore.loadDefaultFromResources(context, defaultProfile);
        try {
            int fileProfileVersion = Integer.parseInt(fileProfile.getApiVersion());
            int defaultProfileVersion = Integer.parseInt(defaultProfile.getApiVersion());
            if (fileProfileVersion<defaultProfileVersion){
                ScannerHandler.log.printf("PACSProfileEngine.merge %s, %s\n",fileProfile.getApiVersion(),defaultProfile.getApiVersion());
                ArrayList aFormats = defaultProfile.getFormats();
                ArrayList fileFormats = fileProfile.getFormats();
                // removeAll matches by formatId through ProfileFormat.equals, leaving only the
                // bundled formats whose id the file lacks.
                aFormats.removeAll(fileFormats);
                // An older file that lacks no ids is left as it is, and its version is not raised.
                if (aFormats.size()>0){
                    for (ProfileFormat pf:(ArrayList<ProfileFormat>)aFormats){
                        fileProfile.addFormat(pf);
                    }
                    fileProfile.setApiVersion(defaultProfile.getApiVersion());
                    ProfileStore.saveProfileFile(fileProfile, DeviceConfig.nf4PacsFormatName);
                    ScannerHandler.log.printf("PACSProfileEngine.merged, added %d items\n",aFormats.size());
                    return true;
                }
            }

        } catch (NumberFormatException e) {
            ScannerHandler.log.printf("PACSProfileEngine. mergeProfiles NumberFormatException %s , %s\n",fileProfile.getApiVersion(),defaultProfile.getApiVersion());
        }
        return false;
    }

    public void saveProfile() {
        ScannerHandler.log.print("PACSProfileEngine. saveProfile\n");
        ProfileStore.saveProfileFile(profile, DeviceConfig.nf4PacsFormatName);
    }


}
