package b8;

import android.content.Context;

/**
 * Stand-in for an obfuscated class of the Seuic device SDK (b8.c_2), which no registry serves: the
 * scanner accessor builtinreaders.SeuicKeyService calls with itself in onCreate. Only that
 * accessor is here. There is no Seuic scanner on this device: a(Context) finds none and returns
 * null.
 */
public class c_2 {

    private c_2() {
    }

    public static c_2 a(Context context) {
        return null;
    }
}
