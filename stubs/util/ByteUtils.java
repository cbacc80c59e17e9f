package util;

/**
 * Stand-in for a byte helper of the LFR1115 UHF module SDK (util.ByteUtils), which no registry
 * serves: writes the first length bytes of a tag's EPC as hex, two upper-case digits a byte with
 * no separator, as builtinreaders.Lfr1115TabletReader calls it.
 */
public class ByteUtils {

    private ByteUtils() {
    }

    public static String toHexString(byte[] data, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(String.format("%02X", data[i]));
        }
        return builder.toString();
    }
}
