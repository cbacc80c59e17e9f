/*
 * Declares two name lookups, one returning a result code and one an index, both as int.
 */
package app.ble2;

public interface ResultLookup {
    abstract public int lookupCode(String name);

    abstract public int lookupIndex(String name);
}
