package profiles;

/**
 * One NF4 tag type of the tag-type store and whether the reader searches for it: enabled 1 = on,
 * 0 = off.
 */
public class TagEntry {
    private String tagType;
    private int enabled;

    public TagEntry(String tagType, int enabled) {
        this.tagType = tagType;
        this.enabled = enabled;
    }

    public String getTagType() {
        return tagType;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }
}
