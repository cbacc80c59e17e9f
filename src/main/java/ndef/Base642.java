/*
 * Encodes bytes as Base64 text with the alphabet of upper-case letters, lower-case letters,
 * digits, '+' and '/', padding with '='. The static initializer fills ENCODE_TABLE and a 128-entry
 * DECODE_TABLE, which maps each alphabet character back to its 6-bit value and every other ASCII
 * code to -1. encodeString and the one-argument encode both route through the ranged encode.
 */
package ndef;

public abstract class Base642 {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static char[] ENCODE_TABLE = new char[64];
    private static byte[] DECODE_TABLE;
    // build the encoding alphabet and its reverse lookup table
    static {
        int index = 0;
        // Codes 65 to 90, 97 to 122 and 48 to 57 are 'A'-'Z', 'a'-'z' and '0'-'9', filling table
        // slots 0 to 61 before '+' and '/' take 62 and 63.
        int letter = 65;
        while(letter <= 90) {
            Base642.ENCODE_TABLE[index] = ((char)letter);
            ++letter;
            ++index;
        }
        letter = 97;
        while(letter <= 122) {
            Base642.ENCODE_TABLE[index] = ((char)letter);
            ++letter;
            ++index;
        }
        letter = 48;
        while(letter <= 57) {
            Base642.ENCODE_TABLE[index] = ((char)letter);
            ++letter;
            ++index;
        }
        Base642.ENCODE_TABLE[index] = '+';
        Base642.ENCODE_TABLE[index + 1] = '/';
        Base642.DECODE_TABLE = new byte[128];
        int position = 0;
        while(position < Base642.DECODE_TABLE.length) {
            Base642.DECODE_TABLE[position] = -1;
            ++position;
        }
        position = 0;
        while(position < 64) {
            Base642.DECODE_TABLE[Base642.ENCODE_TABLE[position]] = ((byte)position);
            ++position;
        }
    }

    public static char[] encode(byte[] buffer) {
        return Base642.encode(buffer, 0, buffer.length);
    }

    public static char[] encode(byte[] buffer, int offset, int length) {
        // number of output characters that carry data; the rest is '=' padding
        int dataLength = (length * 4 + 2) / 3;
        // Every started group of three input bytes yields four characters: 4 bytes give (4 + 2) /
        // 3 = 2 groups, 8 characters, of which (16 + 2) / 3 = 6 carry data and 2 are '='.
        char[] output = new char[(length + 2) / 3 * 4];
        int end = length + offset;
        int outIndex = 0;
        while(offset < end) {
            int byte0 = buffer[offset++] & 255;
            // Missing bytes in the last group count as zero, so their bits only feed characters
            // that the dataLength test replaces with '='.
            int byte1 = offset < end ? buffer[offset++] & 255 : 0;
            int byte2 = offset < end ? buffer[offset++] & 255 : 0;

            // The three bytes are split into four 6-bit indices: byte0's top six bits, byte0's low
            // two with byte1's high four, byte1's low four with byte2's high two, then byte2's low
            // six.
            int char0 = byte0 >>> 2;
            int char1 = (byte0 & 3) << 4 | byte1 >>> 4;
            int char2 = (byte1 & 15) << 2 | byte2 >>> 6;
            int char3 = byte2 & 63;
            output[outIndex++] = Base642.ENCODE_TABLE[char0];
            output[outIndex++] = Base642.ENCODE_TABLE[char1];
            output[outIndex] = outIndex < dataLength ? Base642.ENCODE_TABLE[char2] : '=';
            outIndex++;
            output[outIndex] = outIndex < dataLength ? Base642.ENCODE_TABLE[char3] : '=';
            outIndex++;
        }

        return output;
    }

    public static String encodeString(String input) {
        // The string is converted to bytes with the platform default charset before encoding.
        return new String(Base642.encode(input.getBytes()));
    }
}
