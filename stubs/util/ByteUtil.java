package util;

/**
 * Stand-in for a byte helper of the handhelds' scanner SDKs (util.ByteUtil), which no registry
 * serves: turns the first length bytes of scanned data into text, as
 * builtinreaders.Lfr1115BarcodeReader and builtinreaders.Allegro3Reader call it. The bytes are
 * read in the platform's default charset.
 */
public class ByteUtil {

    private ByteUtil() {
    }

    public static String bytesToString(byte[] data, int length) {
        return new String(data, 0, length);
    }
}
