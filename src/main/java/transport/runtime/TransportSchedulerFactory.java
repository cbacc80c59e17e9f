/*
 * Supplies a WorkScheduler. Each get call pulls a context, an event store, a scheduler config and
 * a clock from four providers and passes them to
 * SchedulingModule_WorkSchedulerFactory.workScheduler. The static provideWorkScheduler does the
 * same from values already at hand, and create is a static alias for the constructor. No result is
 * cached here, so every get call builds the scheduler again.
 */
package transport.runtime;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkScheduler;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import android.content.Context;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

public final class TransportSchedulerFactory implements Factory {
   private final Provider contextProvider;
   private final Provider eventStoreProvider;
   private final Provider schedulerProvider;
   private final Provider synchronizerProvider;

   /**
    * Only stores the providers and calls none of them, so wrong wiring shows up at the first get
    * call, not at construction.
    */
   public TransportSchedulerFactory(Provider contextProvider, Provider eventStoreProvider, Provider schedulerProvider, Provider synchronizerProvider) {
      this.contextProvider = contextProvider;
      this.eventStoreProvider = eventStoreProvider;
      this.schedulerProvider = schedulerProvider;
      this.synchronizerProvider = synchronizerProvider;
   }

   public static TransportSchedulerFactory create(Provider contextProvider, Provider eventStoreProvider, Provider schedulerProvider, Provider synchronizerProvider) {
      return new TransportSchedulerFactory(contextProvider, eventStoreProvider, schedulerProvider, synchronizerProvider);
   }

   public static WorkScheduler provideWorkScheduler(Context context, EventStore eventStore, SchedulerConfig config, Clock clock) {
      // checkNotNull turns a null scheduler into a NullPointerException, so the result is never
      // null.
      return (WorkScheduler) Preconditions.checkNotNull(SchedulingModule_WorkSchedulerFactory.workScheduler(context, eventStore, config, clock));
   }

   @Override
   public WorkScheduler get() {
      // Despite their names, schedulerProvider must yield a SchedulerConfig and synchronizerProvider a
      // Clock. Any other wiring fails the casts with ClassCastException. The argument order must
      // match provideWorkScheduler's parameters.
      return provideWorkScheduler((Context) this.contextProvider.get(), (EventStore) this.eventStoreProvider.get(), (SchedulerConfig) this.schedulerProvider.get(), (Clock) this.synchronizerProvider.get());
   }
}
