package app.telemetry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.protobuf.MessageLite;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class TelemetryMessagesTest {

    private static MessageLite roundTrip(MessageLite m) throws Exception {
        MessageLite back = m.getParserForType().parseFrom(m.toByteArray());
        assertEquals(m, back);
        return back;
    }

    @Test
    public void messagesBuildSerializeAndParseBack() throws Exception {
        RecordingBatch batch = RecordingBatch.newBuilder()
                .addEvents(RecordedEvent.newBuilder().setTimestamp(5).build())
                .addEvents(RecordedEvent.newBuilder().setTimestamp(300).build()).build();
        // repeated RecordedEvent events = 1, each with int64 timestamp = 1
        assertArrayEquals(new byte[]{0x0a, 0x02, 0x08, 0x05, 0x0a, 0x03, 0x08, (byte) 0xac, 0x02},
                batch.toByteArray());
        roundTrip(batch);

        LogMessage log = LogMessage.newBuilder().setMessage("hi").build();
        assertArrayEquals(new byte[]{0x0a, 0x02, 'h', 'i'}, log.toByteArray());
        roundTrip(log);

        CustomEvent.PropertyValue value = CustomEvent.PropertyValue.newBuilder()
                .addAllStringVal(Arrays.asList("a", "b"))
                .addAllDoubleVal(Arrays.asList(1.5, -2.0))
                .addAllBoolVal(Arrays.asList(true, false)).build();
        CustomEvent event = CustomEvent.newBuilder().setEventName("scan")
                .putAllEventProperties(Collections.singletonMap("tag", value)).build();
        CustomEvent back = (CustomEvent) roundTrip(event);
        assertEquals("scan", back.getEventName());
    }
}
