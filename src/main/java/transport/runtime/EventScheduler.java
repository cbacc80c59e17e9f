package transport.runtime;

import P3.j_2;

import R3.i_2;
import R3.p_2;
import R3.u_2;

import S3.e_2;
import S3.m_2;

import Y3.x_2;

import Z3.d_2;

import a4.b_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

public class EventScheduler implements Scheduler {
   /**
    * The logger is named after u_2, not this class.
    */
   private static final Logger logger = Logger.getLogger(u_2.class.getName());
   private final d_2 eventStore;
   private final e_2 backends;
   private final x_2 workScheduler;
   private final b_2 synchronizer;
   private final Executor executor;

   public EventScheduler(Executor executor, e_2 backends, x_2 workScheduler, d_2 eventStore, b_2 synchronizer) {
      this.executor = executor;
      this.backends = backends;
      this.workScheduler = workScheduler;
      this.eventStore = eventStore;
      this.synchronizer = synchronizer;
   }

   private Object persistAndSchedule(p_2 snapshot, i_2 item) {
      this.eventStore.P(snapshot, item);
      // The event is stored before the work is scheduled.
      this.workScheduler.a(snapshot, 1);
      return null;
   }

   private void scheduleEvent(p_2 snapshot, j_2 callback, i_2 item) {
      try {
         m_2 backend = this.backends.a(snapshot.b());
         if (backend == null) {
            String error = String.format("Transport backend '%s' is not registered", snapshot.b());
            logger.warning(error);
            // An unknown backend is reported through the callback, not thrown.
            callback.a(new IllegalArgumentException(error));
         } else {
            final i_2 data = backend.a(item);
            // Storing and scheduling run inside the synchronizer. The callback gets null only
            // after that returns.
            this.synchronizer.d(() -> {
               return this.persistAndSchedule(snapshot, data);
            });
            callback.a(null);
         }
      } catch (Exception exception) {
         // Any exception, including one from the synchronizer, goes to the callback.
         logger.warning("Error scheduling event " + exception.getMessage());
         callback.a(exception);
      }
   }

   @Override
   public void schedule(p_2 snapshot, i_2 item, j_2 callback) {
      // All work runs on the executor, so schedule returns before the callback fires.
      this.executor.execute(() -> {
         this.scheduleEvent(snapshot, callback, item);
      });
   }
}
