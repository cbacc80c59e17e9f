/*
 * Supplies a SchedulerConfig despite its name. get asks the provider for a Clock and passes it to
 * SchedulingConfigModule_ConfigFactory.config, and each get call repeats both steps.
 */
package transport.runtime;

import com.google.android.datatransport.runtime.dagger.internal.Factory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.SchedulerConfig;

import com.google.android.datatransport.runtime.time.Clock;

import javax.inject.Provider;

public final class EventStoreFactory implements Factory {
   private final Provider provider;

   /**
    * The provider must yield a Clock, or get fails with a ClassCastException.
    */
   public EventStoreFactory(Provider clockProvider) {
      this.provider = clockProvider;
   }

   public static SchedulerConfig provideEventStore(Clock clock) {
      // checkNotNull throws NullPointerException when config returns null, so callers never
      // receive null.
      return (SchedulerConfig) Preconditions.checkNotNull(SchedulingConfigModule_ConfigFactory.config(clock));
   }

   /**
    * Only stores the provider, which is not called until get.
    */
   public static EventStoreFactory create(Provider clockProvider) {
      return new EventStoreFactory(clockProvider);
   }

   @Override
   public SchedulerConfig get() {
      return provideEventStore((Clock) this.provider.get());
   }
}
