package a8;

/**
 * Stand-in for an obfuscated class of the Seuic device SDK (a8.b_2), which no registry serves: the
 * scan key service that builtinreaders.SeuicKeyService fetches in onCreate (its log calls the call
 * "ScanKeyService.getInstance"). Only that accessor is here. There is no Seuic key service on
 * this device: a() finds none and returns null.
 */
public class b_2 {

    private b_2() {
    }

    public static b_2 a() {
        return null;
    }
}
