package files;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the telemetry SDK's file reference (the SDK core is not served): a directory the
 * SDK keeps files in, made ready before use.
 */
public final class FileRef {
    private final File file;

    private FileRef(File file) {
        this.file = file;
    }

    public static FileRef of(File file) {
        return new FileRef(file);
    }

    /** Makes the directory (with its parents) unless it exists; fails if it can't be made or written. */
    public void prepare() throws IOException {
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IOException("Cannot create " + file);
        }
        if (!file.canWrite()) {
            throw new IOException("Cannot write to " + file);
        }
    }
}
