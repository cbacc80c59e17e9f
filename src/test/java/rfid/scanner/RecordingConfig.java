package rfid.scanner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Records the events a scanner sends, as the SDM's transports receive them. */
public class RecordingConfig implements ScannerConfig {
    /** {name, event, aParam, seqNo, info} */
    public final List<Object[]> events = new CopyOnWriteArrayList<>();

    @Override
    public void sendToDevice(String name, int event, int aParam, int seqNo, Object info) {
        events.add(new Object[] {name, event, aParam, seqNo, info});
    }

    @Override
    public void notifyInfo(String name, String value, String key) {
        events.add(new Object[] {name, -1, value, key, null});
    }

    public List<Object[]> of(int event) {
        List<Object[]> result = new ArrayList<>();
        for (Object[] e : events) if ((int) e[1] == event) result.add(e);
        return result;
    }

    /** The info of each event of this kind as text (byte arrays decoded as UTF-8). */
    public List<String> texts(int event) {
        List<String> result = new ArrayList<>();
        for (Object[] e : of(event)) {
            result.add(e[4] instanceof byte[] ? new String((byte[]) e[4], StandardCharsets.UTF_8) : String.valueOf(e[4]));
        }
        return result;
    }

    /** Feeds device bytes as a transport does, and returns the packet the handler parsed, or null. */
    public static String feed(ScannerHandler handler, byte[] bytes) {
        GrowableBuffer buffer = new GrowableBuffer(0);
        buffer.writeBytes(bytes, 0, bytes.length);
        handler.write(buffer);
        if (!handler.isReady()) return null;
        return new String(handler.readBuffer().toByteArray(), StandardCharsets.UTF_8);
    }
}
