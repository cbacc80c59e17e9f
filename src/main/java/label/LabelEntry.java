/*
 * Holds a label's index, title and subtitle, plus a count that starts at zero.
 */
package label;

/**
 * Stores label entries.
 */
public class LabelEntry {
    String title;
    int index, count = 0;
    String subtitle;

    public LabelEntry(int index, String title, String subtitle) {
        this.title = title;
        this.index = index;
        this.subtitle = subtitle;
    }
}
