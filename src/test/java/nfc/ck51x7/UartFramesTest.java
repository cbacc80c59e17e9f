package nfc.ck51x7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.rs4.ByteArrayBuilder;

@RunWith(RobolectricTestRunner.class)
public class UartFramesTest {
    static ByteArrayBuilder queue(byte[]... parts) {
        ByteArrayBuilder q = new ByteArrayBuilder(0);
        for (byte[] p : parts) {
            q.appendBytes(p, 0, p.length);
        }
        return q;
    }

    static byte[] shortFrame(int type, byte[] data) {
        UartParser p = new UartParser();
        p.frame.type = (byte) type;
        p.frame.setData(data);
        return p.toBytes();
    }

    @Test
    public void shortAndLongFramesRoundTrip() {
        byte[] data = {1, 2, 3};
        byte[] frame = shortFrame(0x31, data);
        assertArrayEquals(new byte[] {5, 0x31, 1, 2, 3, 0x34}, frame);

        // an incomplete frame waits; the next frame's bytes stay queued behind a whole one
        ByteArrayBuilder q = queue(Arrays.copyOf(frame, 4));
        assertNull(UartParser.getUartFrame(q));
        assertEquals(4, q.size());
        q = queue(frame, new byte[] {7});
        UartParser parsed = UartParser.getUartFrame(q);
        assertEquals(0x31, parsed.frame.type);
        assertArrayEquals(data, parsed.frame.data);
        assertEquals(1, q.size());

        byte[] big = new byte[300];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        byte[] longFrame = LongUartParser.create(0x32, 0x05, big);
        assertEquals(305, longFrame.length);
        assertArrayEquals(new byte[] {0x01, 0x30, 0x05, 0x32}, Arrays.copyOf(longFrame, 4));
        q = queue(longFrame);
        LongUartParser parsedLong = LongUartParser.getUartFrame(q);
        assertEquals(0x32, parsedLong.frame.type);
        assertEquals(0x05, parsedLong.frame.subCode);
        assertArrayEquals(big, parsedLong.frame.data);
        assertEquals(0, q.size());
    }

    @Test
    public void aFrameWithABadXorIsRejectedAndDropped() {
        byte[] frame = shortFrame(0x31, new byte[] {1, 2, 3});
        frame[frame.length - 1] ^= 0x01;
        byte[] next = shortFrame(0x10, null);
        ByteArrayBuilder q = queue(frame, next);
        assertNull(UartParser.getUartFrame(q));
        assertArrayEquals(next, q.toByteArray());

        byte[] longFrame = LongUartParser.create(0x32, 0, new byte[300]);
        longFrame[100] = 1;
        q = queue(longFrame);
        assertNull(LongUartParser.getUartFrame(q));
        assertEquals(0, q.size());
    }
}
