/*
 * Holds one text entry with a position index, an enabled flag and a version set to 3 on
 * construction; its string form is the text alone.
 */
package ndef;

public class TextItem {
    public int index;
    public String text;
    public final int version;
    public boolean enabled;

    public TextItem(String text, boolean enabled) {
        super();
        this.index = 0;
        this.version = 3;
        this.text = text;
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
