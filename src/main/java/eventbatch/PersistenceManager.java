/*
 * Buffers recorded events in an EventBatchManager's current batch, moves finished batches into a
 * BatchList store, and hands stored batches out for upload, merged where possible. Flushing
 * rotates the current batch into the store; mergeNextBatch folds the leading run of compatible
 * stored batches; the purge and session-end paths discard batches and remove them from the store.
 * Most state-changing methods are synchronized on this instance, so flushing, merging and purging
 * do not interleave with one another.
 */
package eventbatch;

import com.bravemex.core.Session;

import app.telemetry.RecordedEvent;

import logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PersistenceManager {
    private final Logger logger = new Logger("persistence");
    private Session session;
    private final BatchList batchStore;
    private final EventBatchManager batchQueue;

  PersistenceManager(Session session, BatchList batchStore, EventBatchManager batchQueue) {
    this.session = session;
    this.batchStore = batchStore;
    this.batchQueue = batchQueue;
  }

  private void checkMemoryLimit() throws IOException {
    // 50 * 1024 * 1024 = 52,428,800 bytes. The limit applies only while the queue is in memory;
    // otherwise the store size is never checked.
    long limit = 50 * 1024 * 1024;
    if (batchQueue.isInMemory() && batchStore.getTotalSize() > limit) {
      throw new IOException("BraveMex is using too much memory. Disabling");
    }
  }

  private synchronized void purgeBatchesFor(Session session) {
    // Walks a copy so removeBatch inside the loop does not change the list being iterated; a batch
    // whose discard throws is still removed from the store.
    for (EventBatch batch : new ArrayList<EventBatch>(batchStore.getBatches())) {
      if (batch.key.matches(session)) {
        try {
          batch.discard();
        } catch (Throwable t) {
          logger.error("Failed to purge batch", t);
        }
        batchStore.removeBatch(batch);
      }
    }
  }

  private synchronized void flushOrDiscard() throws IOException {
    EventBatch currentBatch = batchQueue.getCurrentBatch();
    // A missing or full current batch goes to replaceBatch instead of being flushed into the
    // store.
    if (currentBatch == null || currentBatch.isFull()) {
      batchQueue.replaceBatch();
    } else {
      this.flush();
    }
  }

  public final synchronized void addEvent(RecordedEvent item) throws IOException {
    batchQueue.addEvent(item);
    // Checked after adding, so the event that crosses the limit is already queued when the
    // IOException is thrown.
    checkMemoryLimit();
  }

  List<EventBatch> getBatches() {
    return this.batchStore.getBatches();
  }

  public synchronized void flush() throws IOException {
    EventBatch batchToStore = batchQueue.rotateBatch();
    // rotateBatch gives null when there is nothing new, and then the store is left untouched.
    if (batchToStore != null) {
      logger.debug("Flushing event batch.");
      batchStore.addBatch(batchToStore);
    } else {
      logger.debug("Flushing skipped, no new event batch.");
    }
  }

  /**
   * Starts from the first stored batch and merges the following ones until a key is incompatible
   * or the combined size would pass 10 * 1024 * 1024 = 10,485,760 bytes; e.g. 6 MiB then 5 MiB
   * makes 11 MiB, so the first batch is returned alone. Returns null for an empty store.
   */
  public synchronized EventBatch mergeNextBatch() {
    EventBatch currentBatch = null;

    for (EventBatch batch : batchStore.getBatches()) {
      if (currentBatch == null) {
        currentBatch = batch;
      } else if (!currentBatch.key.isCompatibleWith(batch.key)) {
        break;
      } else if (currentBatch.sizeBytes() + batch.sizeBytes() > 10 * 1024 * 1024) {
        // Let's limit the overall payload size as well.
        break;
      } else {
        currentBatch = MergedEventBatch.merge(currentBatch, batch);
      }
    }

    return currentBatch;
  }

  public Session getSession() {
    return this.session;
  }

  public boolean isUploadable(EventBatch batch) {
    return session.u(batch.getSession());
  }

  public synchronized void purgeBatch(EventBatch batch) {
    // A merged batch is only a wrapper: each constituent is purged recursively, so every
    // underlying batch is discarded and removed on its own.
    if (batch instanceof MergedEventBatch) {
      logger.info("Purging a MergedEventBatch");
      MergedEventBatch merged = (MergedEventBatch) batch;
      for (EventBatch b : merged.getBatches()) {
        this.purgeBatch(b);
      }
    } else {
      logger.info("Purging a single EventBatch " + batch.key.toString());
      try {
        batch.discard();
      } catch (Throwable t) {
        logger.error("Failed to purge batch", t);
      }
      batchStore.removeBatch(batch);
    }
  }

  public synchronized void onSessionEnded(Session session) {
    EventBatch currentBatch = batchQueue.getCurrentBatch();
    if (currentBatch != null && currentBatch.key.matches(session)) {
      // A failure to clear the current batch is logged, and the stored batches are still purged.
      try {
        batchQueue.clearBatch();
      } catch (Throwable t) {
        logger.error("Failed to purge current batch", t);
      }
    }
    purgeBatchesFor(session);
  }

  /**
   * Flushes the current batch and then purges all batches for a session.
   */
  public synchronized void flushAndPurgeFor(Session session) throws PersistenceErrors.PersistenceException {
    try {
      // Flushing first moves the current batch into the store, so the purge below also removes it
      // when its key matches.
      this.flush();
      purgeBatchesFor(session);
    } catch (IOException err) {
      throw new PersistenceErrors.PersistenceException("persistenceError");
    }
  }

  public void updateSession(Session session) throws PersistenceErrors.PersistenceException {
    logger.debug("Updating session in PersistenceManager");
    // The queue gets the new session before this field is set and before flushOrDiscard runs.
    batchQueue.updateSession(session);
    this.session = session;
    try {
      flushOrDiscard();
    } catch (IOException err) {
      throw new PersistenceErrors.PersistenceException("persistenceError");
    }
  }
}
