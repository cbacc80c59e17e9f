package eventbatch;

import static eventbatch.PersistenceManagerTest.event;
import static eventbatch.PersistenceManagerTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.telemetry.RecordingBatch;
import com.bravemex.core.Session;
import com.bravemex.core.m_2;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Session session = new Session("rec-1", 1);

    @Test
    public void diskBatchesOutliveTheProcessAndEmptyOnesAreDropped() throws Exception {
        File root = folder.newFolder();
        BatchStorage storage = new StorageFactory().createStorage(root, new m_2(true));
        EventBatchManager queue = new EventBatchManager(session, storage, 0);
        assertFalse(queue.isInMemory());
        queue.addEvent(event(7));
        queue.addEvent(event(8));
        queue.rotateBatch();

        BatchList restarted = new BatchList(new StorageFactory().createStorage(root, new m_2(true)).listBatches());
        assertEquals(1, restarted.getBatches().size());
        assertEquals(RecordingBatch.newBuilder().addEvents(event(7)).addEvents(event(8)).build(),
                read(restarted.getBatches().get(0)));
        assertEquals(restarted.getBatches().get(0).sizeBytes(), restarted.getTotalSize());
        assertEquals(1, new StorageFactory().createStorage(root, new m_2(true)).listBatches().size());
    }

    @Test
    public void memoryWhenDiskIsOffOrFails() throws Exception {
        assertTrue(new StorageFactory().createStorage(folder.newFolder(), new m_2(false)) instanceof InMemoryStorage);
        assertTrue(new StorageFactory().createStorage(folder.newFile(), new m_2(true)) instanceof InMemoryStorage);
    }
}
