/*
 * Holds one profile: header strings, its JSON text and an ordered list of BitFormat objects that
 * ProfileIo fills when parsing and reads when saving.
 */
package app.profile;

import rfid.scanner.ScannerHandler;

import java.util.ArrayList;

public class ProfileInfo implements Comparable
{
    private String json="";
    private String application="";
    /**
     * Starts null, unlike the other strings, so comparing a profile before setName throws
     * NullPointerException.
     */
    private String name=null;
    private String platform="";
    private String apiVersion="";
    private String notes="";

    private ArrayList formats;

    @Override
    public int compareTo(Object o) {

        final ProfileInfo pi = (ProfileInfo) o;
        //сравниваем по имени
        return compareByName(pi);
    }

    public int compareByName(final ProfileInfo pi)
    {
        return this.name.compareToIgnoreCase(pi.name);
    }

    /**
     * Returns null when the index is at or past the end; a negative index still reaches get and
     * throws.
     */
    public BitFormat getFormat(int index)
    {
        BitFormat fi=null;
        if (formats!=null)
            if (formats.size()>index)
            {
                fi=(BitFormat)formats.get(index);
            }
        return fi;
    }
    public void clearFormats()
    {
        if (formats!=null)
        {
            formats.clear();
        };
    }
    /**
     * Appends without checking for duplicates, so adding the same id twice keeps both entries.
     */
    public void addFormat(BitFormat fi)
    {
        formats.add(fi);
    }

    public void setApplication(String application) {this.application = application;}

    /**
     * Regenerates json from the header fields and current formats; saveProfile calls this before
     * writing.
     */
    public void updateJson(){ProfileIo.buildProfileJson(this);}

    public void setJson(String json) {this.json = json;}

    public String getApplication() {return application;}

    public void setName (String name) { this.name = name; ScannerHandler.log.printf("ProfileInfo.setName: %s\n",name); }

    public String getJson() {return json;}

    public void setPlatform(String platform) {this.platform = platform;}

    public int getFormatCount() {if (formats!=null)return formats.size(); else return 0;}

    public void setApiVersion(String apiVersion) {this.apiVersion = apiVersion;}

    public ArrayList getFormats(){return formats;}

    public String getName(){return name;}

    public String getPlatform() {return platform;}

    public String getApiVersion() {return apiVersion;}
    public ProfileInfo()
    {
        formats = new ArrayList();

    }


}
