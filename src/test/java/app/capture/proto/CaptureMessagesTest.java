package app.capture.proto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import app.capture.proto.CaptureResourceMessage.BitmapMapResource;
import app.capture.proto.CaptureResourceMessage.BitmapResource;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;
import org.junit.Test;

public class CaptureMessagesTest {

    private static void roundTrip(MessageLite m) throws Exception {
        assertEquals(m, m.getParserForType().parseFrom(m.toByteArray()));
    }

    @Test
    public void messagesBuildSerializeAndParseBack() throws Exception {
        MessageLite available = AvailabilityMessage.newBuilder().setIsAvailable(true).build();
        assertArrayEquals(new byte[]{0x08, 0x01}, available.toByteArray());
        roundTrip(available);

        BitmapResource bitmap = (BitmapResource) BitmapResource.newBuilder()
                .setContents(ByteString.copyFromUtf8("px")).build();
        MessageLite capture = CaptureResourceMessage.newBuilder().setTotalCaptureTime(2.0)
                .setWebResource(BitmapMapResource.newBuilder().putBitmap(7, bitmap)).build();
        // double totalCaptureTime = 2; oneof webpResource = 4 holding map<uint32, BitmapResource> bitmaps = 1
        assertArrayEquals(new byte[]{0x11, 0, 0, 0, 0, 0, 0, 0, 0x40,
                        0x22, 0x0a, 0x0a, 0x08, 0x08, 0x07, 0x12, 0x04, 0x0a, 0x02, 'p', 'x'},
                capture.toByteArray());
        roundTrip(capture);
    }

    @Test
    public void captureHoldingOneBitmapParsesAndSerializesBack() throws Exception {
        // oneof bitmapResource = 1 holding BitmapResource{contents = "px", width = 3}
        byte[] bytes = {0x0a, 0x06, 0x0a, 0x02, 'p', 'x', 0x10, 0x03};
        MessageLite empty = CaptureResourceMessage.newBuilder().build();
        assertArrayEquals(bytes, empty.getParserForType().parseFrom(bytes).toByteArray());
    }
}
