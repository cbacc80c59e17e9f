/*
 * An immutable-looking value row holding a tag string, a sound URI and an enabled flag, which can
 * be built directly or read from the current row of a database cursor; all three fields stay
 * mutable through setters except that the enabled flag has no public getter other than isEnabled.
 */
package app.filter;

import android.database.Cursor;

public class FilterTagRow
{
    public FilterTagRow(final String sEPC, final String sSoundUri, final boolean bFilter)
    {
        this.tag = sEPC;
        this.soundUri = sSoundUri;
        this.enabled = bFilter;
    }

    public static FilterTagRow fromCursor(final Cursor oCursor)
    {
        String sEPC = null;
        String sSoundUri = null;
        boolean bFilter = false;

        // Each column is looked up by name and read only if the cursor has it, so a cursor lacking
        // a column yields null strings or false instead of an exception.
        if (oCursor.getColumnIndex("tag")>=0) {
            sEPC = oCursor.getString(oCursor.getColumnIndex("tag"));
        }
        if (oCursor.getColumnIndex("sound_uri")>=0) {
            sSoundUri = oCursor.getString(oCursor.getColumnIndex("sound_uri"));
        }
        if (oCursor.getColumnIndex("enabled")>=0) {
            // Only the exact integer 1 counts as enabled; 0, 2 or -1 all give false.
            bFilter = oCursor.getInt(oCursor.getColumnIndex("enabled")) == 1;
        }
        return new FilterTagRow(sEPC,sSoundUri,bFilter);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(final String tag)
    {
        this.tag = tag;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String getSoundUri() {
        return soundUri;
    }

    public void setSoundUri(final String soundUri) {
        this.soundUri = soundUri;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        final StringBuilder oSB = new StringBuilder();
        oSB.append("FilterTagRow{");
        // Labels differ from field names: tag prints as sEPC, soundUri as sSoundUri, enabled as
        // bFilter, e.g. FilterTagRow{sEPC='A1', sSoundUri='null', bFilter=true}.
        oSB.append("sEPC='").append(tag).append("'");
        oSB.append(", sSoundUri='").append(soundUri).append("'");
        oSB.append(", bFilter=").append(enabled);
        oSB.append("}");
        return oSB.toString();
    }

    private String tag;
    private boolean enabled;
    private String soundUri;
}
