package app.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.ChecksumException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import org.junit.Test;

import java.lang.reflect.Field;

public class DataDecoderTest {

    /**
     * A MaxiCode symbol in mode 4 (standard symbol) holding text of Code Set A (A=1 ... Z=26): the primary
     * block's 10 codewords and 10 error-correction words, the secondary block's 84 codewords with 40 words
     * interleaved in two halves, laid out on the symbol's 30x33 grid.
     */
    static BitMatrix symbol(String text) throws ReflectiveOperationException {
        int[] words = new int[144];
        words[0] = 4;
        for (int i = 1; i < 94; i++) {
            int c = i <= text.length() ? text.charAt(i - 1) - 'A' + 1 : 33; // 33: pad
            words[i < 10 ? i : i + 10] = c;
        }
        ReedSolomonEncoder rs = new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64);
        int[] primary = java.util.Arrays.copyOf(words, 20);
        rs.encode(primary, 10);
        System.arraycopy(primary, 0, words, 0, 20);
        for (int half = 0; half < 2; half++) {
            int[] block = new int[62];
            for (int k = 0; k < 42; k++) block[k] = words[20 + half + 2 * k];
            rs.encode(block, 20);
            for (int k = 0; k < 62; k++) words[20 + half + 2 * k] = block[k];
        }
        Field f = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredField("BITNR");
        f.setAccessible(true);
        int[][] bitnr = (int[][]) f.get(null);
        BitMatrix bits = new BitMatrix(30, 33);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                int bit = bitnr[y][x];
                if (bit >= 0 && (words[bit / 6] >> (5 - bit % 6) & 1) != 0) bits.set(x, y);
            }
        }
        return bits;
    }

    @Test
    public void aSymbolDecodesToItsTextAndADamagedOneIsRefused() throws Exception {
        BitMatrix bits = symbol("HELLO");
        assertEquals("HELLO", new DataDecoder().decode(bits, null).getText());
        // a few flipped modules are corrected
        bits.flip(5, 5);
        bits.flip(20, 30);
        assertEquals("HELLO", new DataDecoder().decode(bits, null).getText());
        for (int y = 0; y < 33; y += 2) bits.flip(0, y);
        for (int x = 0; x < 30; x++) bits.flip(x, 0);
        assertThrows(ChecksumException.class, () -> new DataDecoder().decode(bits, null));
    }
}
