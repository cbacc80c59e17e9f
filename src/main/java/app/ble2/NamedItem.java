/*
 * Holds a name, an enabled flag, a count starting at 0 and a fixed limit of 3.
 */
package app.ble2;

public class NamedItem {
    public String name;
    public boolean enabled;
    public int count = 0;
    public final int limit = 3;

    public NamedItem(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * NamedList finds items through this returned name.
     */
    @Override
    public String toString() { return name; }
}
