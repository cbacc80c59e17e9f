package disk;

import eventbatch.StorageException;

import java.io.File;

/**
 * Stand-in for the telemetry SDK's disk store (the SDK core is not served): a directory of batch
 * files that grows up to its limits, at most a number of bytes and at most a fraction of the
 * space it may use (its files and the disk's free space). Writes past them are refused.
 */
public class DiskStore {
    private final File directory;
    private long maxBytes = Long.MAX_VALUE;
    private double maxSpaceFraction = 1.0;

    DiskStore(File directory) {
        this.directory = directory;
    }

    public File getDirectory() {
        return directory;
    }

    public synchronized void setLimits(long maxBytes, double maxSpaceFraction) {
        this.maxBytes = maxBytes;
        this.maxSpaceFraction = maxSpaceFraction;
    }

    /** Refuses {@code bytes} more if they would pass the limits. */
    synchronized void reserve(long bytes) throws StorageException {
        long used = 0;
        File[] files = directory.listFiles();
        for (File file : files == null ? new File[0] : files) {
            used += file.length();
        }
        long limit = Math.min(maxBytes, (long) ((directory.getUsableSpace() + used) * maxSpaceFraction));
        if (used + bytes > limit) {
            throw new StorageException("Disk store is full: " + used + " of " + limit + " bytes used");
        }
    }
}
