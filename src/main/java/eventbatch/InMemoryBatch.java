/*
 * Batch kept entirely in memory: each event is serialized and appended to a byte buffer. Its size
 * is the buffer's byte count, and writeTo copies the whole buffer to the channel.
 */
package eventbatch;

import app.telemetry.RecordedEvent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

public class InMemoryBatch extends EventBatch {
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public InMemoryBatch(BatchKey key) {
        super(key);
    }

    @Override
    public long sizeBytes() {
        return (long) this.buffer.size();
    }

    @Override
    public void discard() {
    }

    @Override
    protected void appendEvent(RecordedEvent event) throws IOException {
        this.buffer.write(serialize(event));
    }

    @Override
    protected void writeTo(WritableByteChannel out) throws IOException {
        out.write(ByteBuffer.wrap(this.buffer.toByteArray()));
    }
}
