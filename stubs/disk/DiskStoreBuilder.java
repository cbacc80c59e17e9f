package disk;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the telemetry SDK's disk store builder (the SDK core is not served): the store of
 * event batches under a root directory, in its "event-batches" directory.
 */
public class DiskStoreBuilder {
    private final File root;

    public DiskStoreBuilder(File root) {
        this.root = root;
    }

    public DiskStore build() throws IOException {
        if (root == null || (root.exists() && !root.isDirectory())) {
            throw new IOException("No directory for the disk store: " + root);
        }
        return new DiskStore(new File(root, "event-batches"));
    }
}
