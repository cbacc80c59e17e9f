package eventbatch;

import app.telemetry.RecordedEvent;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the telemetry SDK's merged batch (the SDK core is not served): stored batches read
 * as one, in order, for one upload. It takes no events of its own.
 */
public class MergedEventBatch extends EventBatch {
    private final List<EventBatch> batches;

    private MergedEventBatch(List<EventBatch> batches) {
        super(batches.get(0).key);
        this.batches = batches;
    }

    /** {@code first} (merged or single) followed by {@code next}. */
    public static EventBatch merge(EventBatch first, EventBatch next) {
        List<EventBatch> batches = new ArrayList<>();
        if (first instanceof MergedEventBatch) {
            batches.addAll(((MergedEventBatch) first).batches);
        } else {
            batches.add(first);
        }
        batches.add(next);
        return new MergedEventBatch(batches);
    }

    public List<EventBatch> getBatches() {
        return Collections.unmodifiableList(batches);
    }

    @Override
    public long sizeBytes() {
        long size = 0;
        for (EventBatch batch : batches) {
            size += batch.sizeBytes();
        }
        return size;
    }

    @Override
    public void discard() throws IOException {
        for (EventBatch batch : batches) {
            batch.discard();
        }
    }

    @Override
    protected void appendEvent(RecordedEvent event) throws IOException {
        throw new IOException("A merged batch takes no events");
    }

    @Override
    protected void writeTo(WritableByteChannel out) throws IOException {
        for (EventBatch batch : batches) {
            batch.writeTo(out);
        }
    }
}
