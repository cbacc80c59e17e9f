/*
 * Picks the batch storage. It uses disk storage when options.C() is true and setup succeeds, and
 * in-memory storage otherwise. Any Throwable during disk setup is logged and also falls back to
 * memory, so createStorage does not return null.
 */
package eventbatch;

import com.bravemex.core.m_2;
import disk.DiskBatchStorage;
import disk.DiskStore;
import disk.DiskStoreBuilder;
import files.FileRef;
import logging.Logger;

import java.io.File;
import java.io.IOException;

public class StorageFactory {
    private final Logger logger = new Logger("persistence");

    private BatchStorage createInMemoryStorage() {
        return new InMemoryStorage();
    }

    private BatchStorage createDiskStorage(File storageRoot) throws IOException {
        DiskStore diskStorage = new DiskStoreBuilder(storageRoot).build();
        FileRef engine = FileRef.of(diskStorage.getDirectory());
        engine.prepare();
        // 104857600 bytes is 100 × 1024 × 1024, that is 100 MiB.
        diskStorage.setLimits(104857600L, 0.15d);
        return new DiskBatchStorage(diskStorage);
    }

    public BatchStorage createStorage(File storageRoot, m_2 options) {
        if (options.C()) {
            try {
                return createDiskStorage(storageRoot);
            } catch (Throwable t) {
                this.logger.error("Failed to initialize Disk adapter", t);
            }
        } else {
            this.logger.info("Disk persistence is disabled.");
        }
        return createInMemoryStorage();
    }
}
