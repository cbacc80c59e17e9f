/*
 * Abstracts where event batches live: it creates a batch for a key, loads one by key, and lists
 * existing batches.
 */
package eventbatch;

import java.io.IOException;
import java.util.List;

public interface BatchStorage {

    EventBatch createBatch(BatchKey key) throws IOException;

    EventBatch loadBatch(BatchKey key) throws IOException;

    List listBatches() throws IOException;
}
