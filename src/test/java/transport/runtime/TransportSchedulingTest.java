package transport.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.EncodedPayload;
import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;
import com.google.android.datatransport.runtime.time.Clock;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransportSchedulingTest {
    final List<Object> calls = new ArrayList<>();
    final TransportContext ctx = TransportContext.builder().setBackendName("cct").build();
    final EventInternal event = EventInternal.builder().setTransportName("t").setEventMillis(1).setUptimeMillis(2)
            .setEncodedPayload(new EncodedPayload(Encoding.of("proto"), new byte[] {1})).build();

    // records each call of the interface; persist fails when told to
    <T> T recorder(Class<T> type, RuntimeException persistFault) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            calls.add(m.getName() + (m.getName().equals("schedule") ? " " + a[1] : ""));
            if (m.getName().equals("persist") && persistFault != null) throw persistFault;
            return m.getName().equals("getNextCallTime") ? 0L : null;
        }));
    }

    EventScheduler scheduler(BackendRegistry backends, RuntimeException persistFault) {
        SynchronizationGuard guard = new SynchronizationGuard() {
            @Override
            public <T> T runCriticalSection(CriticalSection<T> section) {
                calls.add("guard");
                return section.execute();
            }
        };
        return new EventScheduler(Runnable::run, backends, recorder(WorkScheduler.class, null),
                recorder(EventStore.class, persistFault), guard);
    }

    @Test
    public void eventIsDecoratedStoredAndScheduledThenReported() {
        TransportBackend backend = recorder(TransportBackend.class, null);
        BackendRegistry registry = name -> name.equals("cct") ? backend : null;
        scheduler(registry, null).schedule(ctx, event, e -> calls.add("cb " + e));
        assertEquals("[decorate, guard, persist, schedule 1, cb null]", calls.toString());

        calls.clear();
        scheduler(name -> null, null).schedule(ctx, event, e -> calls.add(e.getMessage()));
        assertEquals("[Transport backend 'cct' is not registered]", calls.toString());

        // a failure while storing reaches the callback
        calls.clear();
        IllegalStateException fault = new IllegalStateException("disk");
        List<Exception> got = new ArrayList<>();
        scheduler(registry, fault).schedule(ctx, event, got::add);
        assertSame(fault, got.get(0));
    }

    @Test
    public void factoriesGiveTheDefaultConfigAndAJobScheduler() {
        Clock clock = () -> 5L;
        SchedulerConfig config = EventStoreFactory.create(() -> clock).get();
        assertEquals(1000L, config.getScheduleDelay(Priority.HIGHEST, 5L, 1));
        assertEquals(30000L, config.getScheduleDelay(Priority.DEFAULT, 5L, 1));
        assertEquals("[DEVICE_IDLE]", config.getFlags(Priority.VERY_LOW).toString());

        Context app = RuntimeEnvironment.getApplication();
        WorkScheduler work = TransportSchedulerFactory.create(() -> app, () -> recorder(EventStore.class, null),
                () -> config, () -> clock).get();
        work.schedule(ctx, 1);
        List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(1, jobs.get(0).getExtras().getInt("attemptNumber"));
    }
}
