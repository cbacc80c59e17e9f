/*
 * Owns the one batch that events are appended to, creating it lazily through the storage. Each
 * batch gets a key from the current session and a counter that starts at the given count.
 * addEvent, rotateBatch and replaceBatch synchronize on the instance, while key creation and
 * updateSession also take a separate lock so that each key pairs one session with one counter
 * value. Rotation hands back the closed previous batch.
 */
package eventbatch;

import com.bravemex.core.Session;
import logging.Logger;
import app.telemetry.RecordedEvent;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class EventBatchManager {
    private final Object lock = new Object();
    private EventBatch currentBatch = null;
    private final BatchStorage storage;
    private final AtomicInteger batchCounter;
    protected Session session;
    private final Logger logger = new Logger("persistence");

    public EventBatchManager(Session session, BatchStorage storage, int initialBatchCount) {
        this.session = session;
        this.storage = storage;
        this.batchCounter = new AtomicInteger(initialBatchCount);
    }

    private EventBatch createBatch() throws IOException {
        logger.debug("Creating a new batch for " + session.z());
        BatchKey key = nextBatchKey();
        return storage.createBatch(key);
    }

    private BatchKey nextBatchKey() {
        synchronized (lock) {
            // getAndIncrement numbers keys in sequence: with an initial count of 3, the first
            // three batches get 3, 4 and 5.
            return new BatchKey(session, batchCounter.getAndIncrement());
        }
    }

    public final synchronized void addEvent(RecordedEvent event) throws IOException {
        if (currentBatch == null) {
            currentBatch = createBatch();
        }
        currentBatch.addEvent(event);
    }

    final synchronized EventBatch getCurrentBatch() {
        return currentBatch;
    }

    // Starts a new batch and returns the previous one, or null while the current batch is still empty.
    public final synchronized EventBatch rotateBatch() throws IOException {
        // Keeps an empty current batch, so repeated rotations don't pile up empty batches.
        if (currentBatch != null && currentBatch.isEmpty()) {
            return null;
        }
        EventBatch oldBatch = currentBatch;
        // The new batch is created before the old one is closed, so if createBatch throws, the old
        // batch stays current and open.
        currentBatch = createBatch();
        if (oldBatch != null) {
            oldBatch.close();
        }
        return oldBatch;
    }

    final synchronized void replaceBatch() throws IOException {
        logger.debug("Replacing current batch with new batch");
        if (currentBatch != null) {
            currentBatch.close();
        }
        currentBatch = createBatch();
    }

    public boolean isInMemory() {
        return storage instanceof InMemoryStorage;
    }

    /**
     * Leaves no current batch, so the next addEvent creates a fresh batch with the next counter
     * value.
     */
    public void clearBatch() throws IOException {
        if (currentBatch != null) {
            currentBatch.discard();
        }
        currentBatch = null;
    }

    public synchronized void updateSession(Session session) {
        synchronized (lock) {
            logger.debug("Updating session in EventBatchManager");
            this.session = session;
        }
    }
}
