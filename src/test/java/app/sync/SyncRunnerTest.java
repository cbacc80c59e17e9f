package app.sync;

import static org.junit.Assert.assertEquals;

import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class SyncRunnerTest {

    @Test
    public void everyActiveContextIsScheduledInsideTheGuard() {
        List<String> calls = new ArrayList<>();
        TransportContext a = TransportContext.builder().setBackendName("a").build();
        TransportContext b = TransportContext.builder().setBackendName("b").build();
        EventStore store = (EventStore) Proxy.newProxyInstance(EventStore.class.getClassLoader(),
                new Class<?>[] {EventStore.class}, (p, m, args) -> Arrays.asList(a, b));
        WorkScheduler work = new WorkScheduler() {
            @Override
            public void schedule(TransportContext context, int attempt) {
                calls.add(context.getBackendName() + " " + attempt);
            }

            @Override
            public void schedule(TransportContext context, int attempt, boolean force) {
                calls.add("forced");
            }
        };
        SynchronizationGuard guard = new SynchronizationGuard() {
            @Override
            public <T> T runCriticalSection(CriticalSection<T> section) {
                calls.add("guard");
                return section.execute();
            }
        };
        List<Runnable> queued = new ArrayList<>();

        new SyncRunner(queued::add, store, work, guard).start();
        assertEquals(0, calls.size());
        queued.get(0).run();
        assertEquals("[guard, a 1, b 1]", calls.toString());
    }
}
