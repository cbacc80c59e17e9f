package app.rs4;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.rs4.CrcCalculator.CrcParams;

@RunWith(RobolectricTestRunner.class)
public class CrcCalculatorTest {
    private static long crc(CrcParams params) {
        return CrcCalculator.computeCrc(params, "123456789".getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    public void checkValuesOfTheCatalogue() {
        assertEquals(0x29B1, crc(CrcParams.CRC16_CCITT_FALSE));
        assertEquals(0xBB3D, crc(CrcParams.CRC16_ARC));
        assertEquals(0x31C3, crc(CrcParams.CRC16_XMODEM));
        assertEquals(0x2189, crc(CrcParams.CRC16_KERMIT));
        assertEquals(0x906E, crc(CrcParams.CRC16_X25));
        assertEquals(0xCBF43926L, crc(CrcParams.CRC32));
        assertEquals(0xE3069283L, crc(CrcParams.CRC32C));
    }
}
