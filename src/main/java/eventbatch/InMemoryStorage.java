/*
 * Storage that only creates in-memory batches. It cannot load a batch and lists none.
 */
package eventbatch;

import java.util.ArrayList;
import java.util.List;

public class InMemoryStorage implements BatchStorage {
    @Override
    public EventBatch createBatch(BatchKey key) {
        return new InMemoryBatch(key);
    }

    @Override
    public EventBatch loadBatch(BatchKey key) {
        throw new UnsupportedOperationException("InMemory storage does not persist batches.");
    }

    @Override
    public List listBatches() {
        // Returns a new empty list on each call, since nothing persists between runs.
        return new ArrayList();
    }
}
