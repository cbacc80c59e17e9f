package barcode.pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Writer;
import org.junit.Test;

public class Pdf417ReaderTest {

    static BinaryBitmap image(BitMatrix m) {
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                px[y * m.getWidth() + x] = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(m.getWidth(), m.getHeight(), px)));
    }

    @Test
    public void symbolWrittenByZxingDecodesWithItsMetadata() throws Exception {
        BitMatrix symbol = new PDF417Writer().encode("HELLO 12345", BarcodeFormat.PDF_417, 400, 200);
        Result r = new Pdf417Reader().decode(image(symbol));
        assertEquals("HELLO 12345", r.getText());
        assertEquals(BarcodeFormat.PDF_417, r.getBarcodeFormat());
        assertNotNull(r.getResultMetadata().get(ResultMetadataType.ERROR_CORRECTION_LEVEL));
        assertNotNull(r.getResultMetadata().get(ResultMetadataType.PDF417_EXTRA_METADATA));
    }

    @Test
    public void blankImageIsNotFound() {
        assertThrows(NotFoundException.class, () -> new Pdf417Reader().decode(image(new BitMatrix(400, 200))));
    }
}
