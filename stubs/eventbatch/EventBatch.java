package eventbatch;

import app.telemetry.RecordedEvent;
import app.telemetry.RecordingBatch;
import com.bravemex.core.Session;
import com.google.protobuf.CodedOutputStream;

import java.io.IOException;
import java.nio.channels.WritableByteChannel;

/**
 * Stand-in for the telemetry SDK's event batch (the SDK core is not served): the events of one
 * session under one key, as the bytes of a RecordingBatch's events, so that a batch (or several
 * written one after the other) parses as a RecordingBatch. A batch is full from 1 MiB on; it
 * still takes events then, and its owner decides what to do. A closed batch takes none.
 */
public abstract class EventBatch {
    static final long MAX_SIZE_BYTES = 1024 * 1024;

    public final BatchKey key;
    private volatile boolean closed;

    protected EventBatch(BatchKey key) {
        this.key = key;
    }

    public abstract long sizeBytes();

    /** Deletes the batch's events. */
    public abstract void discard() throws IOException;

    protected abstract void appendEvent(RecordedEvent event) throws IOException;

    protected abstract void writeTo(WritableByteChannel out) throws IOException;

    /** The event as one entry of RecordingBatch's events (tag, length, message). */
    protected byte[] serialize(RecordedEvent event) throws IOException {
        byte[] bytes = new byte[CodedOutputStream.computeMessageSize(RecordingBatch.EVENTS_FIELD_NUMBER, event)];
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeMessage(RecordingBatch.EVENTS_FIELD_NUMBER, event);
        out.checkNoSpaceLeft();
        return bytes;
    }

    public synchronized void addEvent(RecordedEvent event) throws IOException {
        if (closed) {
            throw new IOException("Event batch " + key + " is closed");
        }
        appendEvent(event);
    }

    public boolean isEmpty() {
        return sizeBytes() == 0;
    }

    public boolean isFull() {
        return sizeBytes() >= MAX_SIZE_BYTES;
    }

    public void close() throws IOException {
        closed = true;
    }

    public Session getSession() {
        return key.session;
    }
}
