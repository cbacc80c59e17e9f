package com.bravemex.core;

/**
 * Stand-in for the telemetry SDK's options (the SDK core is not served), under the obfuscated
 * name its caller eventbatch.StorageFactory uses; the real name is not known. Only the option the
 * bundled parts read: whether event batches are kept on disk.
 */
public class m_2 {
    private final boolean diskPersistence;

    public m_2(boolean diskPersistence) {
        this.diskPersistence = diskPersistence;
    }

    /** Whether event batches are kept on disk (else in memory). */
    public boolean C() {
        return diskPersistence;
    }
}
