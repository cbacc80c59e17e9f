/*
 * Both searches walk the list in index order, compare each element's toString to the name exactly
 * and stop at the first match; null elements, null toString results and a null name never match.
 */
package app.ble2;

import java.util.ArrayList;

// list whose items are looked up by their toString() name
public class NamedList extends ArrayList {

    /**
     * Returns that first matching element, or null when nothing matches or name is null.
     */
    public Object findByName(String name) {
        int len = this.size();

        if ( name != null ) {
            for (int i = 0; i < len; i++) {
                Object obj = this.get(i);
                if ( obj != null ) {
                    String objName = obj.toString();
                    // contentEquals needs the same characters in the same case, so a name
                    // differing only in case does not match.
                    if (objName != null && objName.contentEquals(name)) {
                        return obj;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Replaces only the first match in place and returns its index, else -1; later items with the
     * same name keep their values.
     */
    public int replaceByName(String name, Object value) {
        int len = this.size();

        if ( name != null ) {
            for (int i = 0; i < len; i++) {
                Object obj = this.get(i);
                if ( obj != null ) {
                    String objName = obj.toString();
                    if (objName != null && objName.contentEquals(name)) {
                        this.set(i, value);
                        return i;
                    }
                }
            }
        }

        return -1;
    }
}
