/*
 * Runs one pass that asks the work scheduler to schedule each transport context the event store
 * reports as active. start hands the pass to the executor. The pass then runs inside the
 * synchronization guard's critical section, so loading and scheduling happen off the caller's
 * thread and under the guard.
 */
package app.sync;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;

public class SyncRunner {
    private final Executor executor;
    private final EventStore source;
    private final WorkScheduler dispatcher;
    private final SynchronizationGuard taskQueue;

    SyncRunner(
            Executor executor,
            EventStore source,
            WorkScheduler dispatcher,
            SynchronizationGuard taskQueue) {
        this.executor = executor;
        this.source = source;
        this.dispatcher = dispatcher;
        this.taskQueue = taskQueue;
    }

    private Object drainSource()  {
        for (TransportContext item : source.loadActiveContexts()) {
            // Every context gets the same attempt number, 1.
            dispatcher.schedule(item, 1);
        }

        // The critical section must return a value, so null is returned only to satisfy it.
        return null;
    }

    private void scheduleDispatch() {
        taskQueue.runCriticalSection(() -> drainSource());
    }

    public void start() {
        // This returns at once, and the pass runs whenever the executor runs it.
        executor.execute(() -> scheduleDispatch());
    }
}
