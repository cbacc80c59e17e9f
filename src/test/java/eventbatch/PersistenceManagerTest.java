package eventbatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.telemetry.RecordedEvent;
import app.telemetry.RecordingBatch;
import com.bravemex.core.Session;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PersistenceManagerTest {
    private static final long MIB = 1024 * 1024;
    private final Session session = new Session("rec-1", 1);

    static RecordedEvent event(long timestamp) {
        return RecordedEvent.newBuilder().setTimestamp(timestamp).build();
    }

    /** A session's persistence with its batches in memory, as the telemetry core is handed it. */
    public static PersistenceManager inMemory(Session session) {
        return new PersistenceManager(session, new BatchList(new ArrayList<>()), new EventBatchManager(session, new InMemoryStorage(), 0));
    }

    public static RecordingBatch read(EventBatch batch) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        batch.writeTo(Channels.newChannel(bytes));
        return RecordingBatch.newBuilder().mergeFrom(bytes.toByteArray()).build();
    }

    /** A stored batch of a given size, as one on disk would be. */
    static class SizedBatch extends EventBatch {
        final long size;

        SizedBatch(Session session, long size) {
            super(new BatchKey(session, 0));
            this.size = size;
        }

        @Override public long sizeBytes() { return size; }
        @Override public void discard() { }
        @Override protected void appendEvent(RecordedEvent event) { }
        @Override protected void writeTo(WritableByteChannel out) { }
    }

    @Test
    public void eventsAddedLandInStoredBatchesAndMergeBackForUpload() throws Exception {
        PersistenceManager manager = inMemory(session);
        manager.flush();
        assertTrue(manager.getBatches().isEmpty());

        manager.addEvent(event(1));
        manager.addEvent(event(2));
        manager.flush();
        manager.addEvent(event(3));
        manager.flush();
        manager.flush();
        assertEquals(2, manager.getBatches().size());

        EventBatch upload = manager.mergeNextBatch();
        assertEquals(RecordingBatch.newBuilder().addEvents(event(1)).addEvents(event(2)).addEvents(event(3)).build(),
                read(upload));
        manager.purgeBatch(upload);
        assertTrue(manager.getBatches().isEmpty());
        assertNull(manager.mergeNextBatch());
    }

    @Test
    public void storePastFiftyMibIsRefusedWhileInMemory() throws Exception {
        BatchList store = new BatchList(Arrays.asList(new SizedBatch(session, 50 * MIB + 1)));
        PersistenceManager inMemory = new PersistenceManager(session, store,
                new EventBatchManager(session, new InMemoryStorage(), 0));
        IOException refused = assertThrows(IOException.class, () -> inMemory.addEvent(event(1)));
        assertEquals("BraveMex is using too much memory. Disabling", refused.getMessage());

        store = new BatchList(Arrays.asList(new SizedBatch(session, 50 * MIB)));
        new PersistenceManager(session, store, new EventBatchManager(session, new InMemoryStorage(), 0)).addEvent(event(1));
    }

    @Test
    public void mergeStopsAtTenMibOrAnotherSession() {
        EventBatch six = new SizedBatch(session, 6 * MIB);
        PersistenceManager manager = new PersistenceManager(session, new BatchList(Arrays.asList(six,
                new SizedBatch(session, 4 * MIB), new SizedBatch(session, 1), new SizedBatch(new Session("rec-1", 2), 1))),
                new EventBatchManager(session, new InMemoryStorage(), 0));
        assertEquals(10 * MIB, manager.mergeNextBatch().sizeBytes());

        manager.purgeBatch(six);
        assertEquals(4 * MIB + 1, manager.mergeNextBatch().sizeBytes());
        BatchList big = new BatchList(Arrays.asList(new SizedBatch(session, 11 * MIB), new SizedBatch(session, 1)));
        EventBatch first = big.getBatches().get(0);
        assertSame(first, new PersistenceManager(session, big, null).mergeNextBatch());
    }

    @Test
    public void sessionUpdateFlushesAPartBatchButReplacesAFullOne() throws Exception {
        long[] sizes = {5, MIB, 0};
        int[] made = {0};
        EventBatchManager queue = new EventBatchManager(session, new InMemoryStorage() {
            @Override
            public EventBatch createBatch(BatchKey key) {
                return new SizedBatch(key.session, sizes[made[0]++]);
            }
        }, 0);
        PersistenceManager manager = new PersistenceManager(session, new BatchList(new ArrayList<>()), queue);
        manager.addEvent(event(1));
        manager.updateSession(new Session("rec-1", 2));
        assertEquals(1, manager.getBatches().size());
        assertEquals(5, manager.getBatches().get(0).sizeBytes());
        assertTrue(manager.getBatches().get(0).key.matches(session));

        assertTrue(queue.getCurrentBatch().isFull());
        manager.updateSession(new Session("rec-1", 3));
        assertEquals(1, manager.getBatches().size());
        assertEquals(0, queue.getCurrentBatch().sizeBytes());
    }

    @Test
    public void endedSessionsBatchesNoLongerCountTowardTheLimit() throws Exception {
        PersistenceManager manager = new PersistenceManager(session, new BatchList(Arrays.asList(new SizedBatch(session, 50 * MIB + 1))),
                new EventBatchManager(session, new InMemoryStorage(), 0));
        manager.onSessionEnded(session);
        assertTrue(manager.getBatches().isEmpty());
        manager.addEvent(event(1));
    }
}
