package c8;

/**
 * Stand-in for an obfuscated class of the Seuic device SDK (c8.a_2), which no registry serves: the
 * object builtinreaders.A9UHFReader makes to start an inventory (its log then reports the
 * "inventoryOnce" result as false). It holds nothing here and reads no tags.
 */
public class a_2 {

    public a_2() {
    }
}
