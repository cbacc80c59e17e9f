/*
 * Schedules transport events off the caller's thread. schedule hands each event to the executor
 * and returns. The worker looks up the backend named by the event's context and lets it decorate
 * the event. Inside one critical section of the synchronization guard, it then stores the event
 * and asks the work scheduler to schedule work for that context. The callback receives null on
 * success or the exception that stopped scheduling.
 */
package transport.runtime;

import com.google.android.datatransport.TransportScheduleCallback;

import com.google.android.datatransport.runtime.EventInternal;
import com.google.android.datatransport.runtime.TransportContext;
import com.google.android.datatransport.runtime.TransportRuntime;

import com.google.android.datatransport.runtime.backends.BackendRegistry;
import com.google.android.datatransport.runtime.backends.TransportBackend;

import com.google.android.datatransport.runtime.scheduling.Scheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class EventScheduler implements Scheduler {
   /**
    * The logger is named after TransportRuntime, not this class.
    */
   private static final Logger logger = Logger.getLogger(TransportRuntime.class.getName());
   private final EventStore eventStore;
   private final BackendRegistry backends;
   private final WorkScheduler workScheduler;
   private final SynchronizationGuard synchronizer;
   private final Executor executor;

   public EventScheduler(Executor executor, BackendRegistry backends, WorkScheduler workScheduler, EventStore eventStore, SynchronizationGuard synchronizer) {
      this.executor = executor;
      this.backends = backends;
      this.workScheduler = workScheduler;
      this.eventStore = eventStore;
      this.synchronizer = synchronizer;
   }

   /**
    * Returns null only because the guard's critical section must yield a value. persist runs
    * before schedule, so the event is stored by the time work is scheduled.
    */
   private Object persistAndSchedule(TransportContext snapshot, EventInternal item) {
      this.eventStore.persist(snapshot, item);
      this.workScheduler.schedule(snapshot, 1);
      return null;
   }

   private void scheduleEvent(TransportContext snapshot, TransportScheduleCallback callback, EventInternal item) {
      try {
         TransportBackend backend = this.backends.get(snapshot.getBackendName());
         // An unregistered backend name is reported to the callback as an IllegalArgumentException
         // rather than thrown, and nothing is stored.
         if (backend == null) {
            String error = String.format("Transport backend '%s' is not registered", snapshot.getBackendName());
            logger.warning(error);
            callback.onSchedule(new IllegalArgumentException(error));
         } else {
            final EventInternal data = backend.decorate(item);
            this.synchronizer.runCriticalSection(() -> {
               return this.persistAndSchedule(snapshot, data);
            });
            // Reached only after the critical section returns, so success is reported after the
            // event is stored.
            callback.onSchedule(null);
         }
      } catch (Exception exception) {
         logger.warning("Error scheduling event " + exception.getMessage());
         callback.onSchedule(exception);
      }
   }

   @Override
   public void schedule(TransportContext snapshot, EventInternal item, TransportScheduleCallback callback) {
      this.executor.execute(() -> {
         this.scheduleEvent(snapshot, callback, item);
      });
   }
}
