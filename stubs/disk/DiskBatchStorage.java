package disk;

import app.telemetry.RecordedEvent;
import com.bravemex.core.Session;
import eventbatch.BatchKey;
import eventbatch.BatchStorage;
import eventbatch.EventBatch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the telemetry SDK's disk batch storage (the SDK core is not served): each batch is
 * a file "<key>.batch" in the disk store's directory, appended to event by event within the
 * store's limits, so batches outlive the process and are listed again, in batch number order.
 */
public class DiskBatchStorage implements BatchStorage {
    private static final String SUFFIX = ".batch";
    private final DiskStore store;

    public DiskBatchStorage(DiskStore store) {
        this.store = store;
    }

    private File fileOf(BatchKey key) {
        return new File(store.getDirectory(), key + SUFFIX);
    }

    @Override
    public EventBatch createBatch(BatchKey key) throws IOException {
        File file = fileOf(key);
        if (!file.createNewFile()) {
            throw new IOException("Event batch " + key + " exists");
        }
        return new DiskBatch(key, file);
    }

    @Override
    public EventBatch loadBatch(BatchKey key) throws IOException {
        File file = fileOf(key);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new DiskBatch(key, file);
    }

    @Override
    public List listBatches() throws IOException {
        File[] files = store.getDirectory().listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + store.getDirectory());
        }
        List<EventBatch> batches = new ArrayList<>();
        for (File file : files) {
            BatchKey key = keyOf(file.getName());
            if (key != null) {
                batches.add(new DiskBatch(key, file));
            }
        }
        batches.sort(Comparator.comparingInt(batch -> batch.key.number));
        return batches;
    }

    /** The key of a file named "recordingId_session_number.batch", else null. */
    private static BatchKey keyOf(String name) {
        int last = name.lastIndexOf('_');
        int middle = last > 0 ? name.lastIndexOf('_', last - 1) : -1;
        if (middle <= 0 || !name.endsWith(SUFFIX)) {
            return null;
        }
        try {
            Session session = new Session(name.substring(0, middle), Integer.parseInt(name.substring(middle + 1, last)));
            return new BatchKey(session, Integer.parseInt(name.substring(last + 1, name.length() - SUFFIX.length())));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private final class DiskBatch extends EventBatch {
        private final File file;

        DiskBatch(BatchKey key, File file) {
            super(key);
            this.file = file;
        }

        @Override
        public long sizeBytes() {
            return file.length();
        }

        @Override
        public void discard() throws IOException {
            if (file.exists() && !file.delete()) {
                throw new IOException("Cannot delete " + file);
            }
        }

        @Override
        protected void appendEvent(RecordedEvent event) throws IOException {
            byte[] bytes = serialize(event);
            store.reserve(bytes.length);
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(bytes);
            }
        }

        @Override
        protected void writeTo(WritableByteChannel out) throws IOException {
            try (FileChannel in = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
                long size = in.size();
                for (long done = 0; done < size; ) {
                    done += in.transferTo(done, size - done, out);
                }
            }
        }
    }
}
