/*
 * Holds event batches together with a running total of their byte sizes, which addBatch and
 * removeBatch update. The constructor keeps only batches with a positive size and discards the
 * empty ones; a failed discard is logged and the loop goes on.
 */
package eventbatch;

import logging.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BatchList {
    private final List batches = new ArrayList();
    private final Logger logger = new Logger("persistence");
    /**
     * Sum of sizeBytes() read as each batch was added, less the sizes read as batches were
     * removed.
     */
    private long totalSize = 0;

    BatchList(List batches) {
        for (EventBatch batch : (List<EventBatch>) batches) {
            if (batch.sizeBytes() > 0) {
                addBatch(batch);
            } else {
                try {
                    batch.discard();
                } catch (IOException e) {
                    logger.warn("Failed to purge empty batch: " + batch.key.toString());
                }
            }
        }
    }

    public void addBatch(EventBatch batch) {
        this.batches.add(batch);
        this.totalSize += batch.sizeBytes();
    }

    public List<EventBatch> getBatches() {
        // Returns the live list, so changes made through it bypass totalSize.
        return this.batches;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

    public Iterator iterator() {
        return this.batches.iterator();
    }

    public void removeBatch(EventBatch batch) {
        this.batches.remove(batch);
        this.totalSize -= batch.sizeBytes();
    }
}
