package A6;

import static org.junit.Assert.assertEquals;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import org.junit.Test;

public class WhiteRectangleTest {

    @Test
    public void cornersOfABlackSquareAreFoundWithinOnePixel() throws Exception {
        BitMatrix image = new BitMatrix(80, 80);
        image.setRegion(30, 30, 20, 20);
        ResultPoint[] corners = new b_2(image).c();
        float[][] expected = {{31, 31}, {31, 48}, {48, 31}, {48, 48}};
        for (int i = 0; i < 4; i++) {
            assertEquals(expected[i][0], corners[i].getX(), 0f);
            assertEquals(expected[i][1], corners[i].getY(), 0f);
        }
    }
}
