package c8;

/**
 * Stand-in for an obfuscated class of the Seuic device SDK (c8.b_2), which no registry serves: the
 * UHF device of the A9 module that builtinreaders.A9UHFReader opens in initReader (its log says
 * "mDevice"). Only the accessor is here. There is no UHF module on this device: a() finds none and
 * returns null.
 */
public class b_2 {

    private b_2() {
    }

    public static b_2 a() {
        return null;
    }
}
