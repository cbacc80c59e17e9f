/*
 * In-memory profile made of header strings, an ordered list of ProfileFormat entries and the JSON
 * text last loaded or built. ProfileStore fills it through the setters and addFormat when parsing.
 * saveToJson has ProfileStore rebuild the json field from the current fields and formats. Profiles
 * sort by name, ignoring case.
 */
package profile;

import rfid.scanner.ScannerHandler;

import java.util.ArrayList;

public class Profile implements Comparable {

    private String json = "";
    private String application = "";
    /**
     * Starts null, so comparing two profiles needs a name set on both first.
     */
    private String name = null;
    private String platform = "";
    private String apiVersion = "";
    private String description = "";
    private ArrayList formats = new ArrayList();

    @Override
    public int compareTo(Object p) {
        return compareByName((Profile) p);
    }

    public int compareByName(Profile otherProfile) {
        return name.compareToIgnoreCase(otherProfile.name);
    }

    /**
     * An index at or past the end gives null instead of throwing.
     */
    public ProfileFormat getFormat(int index) {
        if (formats != null && formats.size() > index)
            return (ProfileFormat) formats.get(index);
        else
            return null;
    }

    public void clearFormats() {
        if (formats != null)
            formats.clear();
    }

    public void addFormat(ProfileFormat item) {
        formats.add(item);
    }

    /**
     * Overwrites json from the current state; getJson afterwards returns the rebuilt text.
     */
    public void saveToJson() {
        ProfileStore.serializeProfile(this);
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public int getFormatCount() {
        if (formats != null)
            return formats.size();
        else
            return 0;
    }

    public void setName(String name) {
        this.name = name;
        ScannerHandler.log.printf("ProfileInfo.setName: %s\n", name);
    }

    /**
     * Returns the live list, so a caller that changes it changes this profile.
     */
    public ArrayList getFormats() {
        return formats;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getName() {
        return name;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getPlatform() {
        return platform;
    }

    public String getApiVersion() {
        return apiVersion;
    }
}
