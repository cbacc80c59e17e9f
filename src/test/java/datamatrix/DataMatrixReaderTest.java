package datamatrix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixWriter;
import java.util.Collections;
import org.junit.Test;

public class DataMatrixReaderTest {

    // each module drawn as 6x6 pixels inside a 24-pixel white margin
    static BinaryBitmap image(BitMatrix m) {
        int w = m.getWidth() * 6 + 48, h = m.getHeight() * 6 + 48;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int mx = (x - 24) / 6, my = (y - 24) / 6;
                boolean on = x >= 24 && y >= 24 && mx < m.getWidth() && my < m.getHeight() && m.get(mx, my);
                px[y * w + x] = on ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)));
    }

    @Test
    public void symbolWrittenByZxingDecodesThroughDetectorAndPureSampling() throws Exception {
        BinaryBitmap img = image(new DataMatrixWriter().encode("SEED-42", BarcodeFormat.DATA_MATRIX, 0, 0));

        Result found = new DataMatrixReader().decode(img);
        assertEquals("SEED-42", found.getText());
        assertEquals(BarcodeFormat.DATA_MATRIX, found.getBarcodeFormat());
        assertEquals(4, found.getResultPoints().length);

        Result pure = new DataMatrixReader().decode(img, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE));
        assertEquals("SEED-42", pure.getText());
        assertEquals(0, pure.getResultPoints().length);
    }

    @Test
    public void blankImageIsNotFound() {
        BinaryBitmap blank = image(new BitMatrix(14, 14));
        assertThrows(NotFoundException.class, () -> new DataMatrixReader().decode(blank));
        assertThrows(NotFoundException.class,
                () -> new DataMatrixReader().decode(blank, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)));
    }
}
