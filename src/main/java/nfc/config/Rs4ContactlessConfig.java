/*
 * Holds nine private on/off tag-family flags, each read and written only through a get/set pair,
 * with no packing into bytes. Every flag starts false.
 */
package nfc.config;

import android.util.Log;

import java.io.Serializable;

public class Rs4ContactlessConfig implements Serializable {

    /**
     * This is an instance field, not a static one, so it is written out with the flags when an
     * instance is serialized, and it serves as this instance's log tag.
     */
    String tag = "RS4";

    private  boolean allTags;
    private  boolean hfTags;
    private boolean lfTags;
    private boolean iso14443aTags;
    private boolean iso15693Tags;
    private boolean felicaTags;
    private boolean mifareTags;
    private boolean legicTags;
    private boolean topazTags;

    public void setLegicTags(boolean legicTags) {
        this.legicTags = legicTags;
    }

    public boolean getLegicTags() {
        return legicTags;
    }

    public void setTopazTags(boolean topazTags) {
        this.topazTags = topazTags;
    }

    public boolean getTopazTags() {
        return topazTags;
    }

    public void setLfTags(boolean lfTags) {
        this.lfTags = lfTags;
    }

    public boolean getLfTags() {
        return lfTags;
    }

    public void setIso14443aTags(boolean iso14443aTags) {
        this.iso14443aTags = iso14443aTags;
    }

    public boolean getIso14443aTags() {
        return iso14443aTags;
    }

    public void setIso15693Tags(boolean iso15693Tags) {
        this.iso15693Tags = iso15693Tags;
    }

    public boolean getIso15693Tags() {
        return iso15693Tags;
    }

    /**
     * Setters only store the value; setting allTags changes no other flag.
     */
    public void setAllTags(boolean allTags) {
        this.allTags = allTags;
    }

    public boolean getMifareTags() {
        return mifareTags;
    }

    public void setHfTags(boolean hfTags) {
        this.hfTags = hfTags;
    }

    public boolean getAllTags() {
        return allTags;
    }

    public void setFelicaTags(boolean felicaTags) {
        this.felicaTags = felicaTags;
    }

    public boolean getHfTags() {
        return hfTags;
    }

    public void setMifareTags(boolean mifareTags) {
        this.mifareTags = mifareTags;
    }

    public boolean getFelicaTags() {
        return felicaTags;
    }

    /**
     * Logs a debug message on each construction with new; deserialization does not call this
     * constructor, so it does not log.
     */
    public Rs4ContactlessConfig () {
        Log.d(tag, "RS4ContactlessConfig");
    }
}
