package transport.runtime;

import T3.b_2;

import Y3.x_2;

import android.content.Context;

import b4.a_2;

import javax.inject.Provider;

/**
 * Dependencies are resolved on each get, not at construction.
 */
public final class TransportSchedulerFactory implements b_2 {
   private final Provider contextProvider;
   private final Provider eventStoreProvider;
   private final Provider schedulerProvider;
   private final Provider synchronizerProvider;

   public TransportSchedulerFactory(Provider contextProvider, Provider eventStoreProvider, Provider schedulerProvider, Provider synchronizerProvider) {
      this.contextProvider = contextProvider;
      this.eventStoreProvider = eventStoreProvider;
      this.schedulerProvider = schedulerProvider;
      this.synchronizerProvider = synchronizerProvider;
   }

   public static TransportSchedulerFactory create(Provider contextProvider, Provider eventStoreProvider, Provider schedulerProvider, Provider synchronizerProvider) {
      return new TransportSchedulerFactory(contextProvider, eventStoreProvider, schedulerProvider, synchronizerProvider);
   }

   public static x_2 provideWorkScheduler(Context context, Z3.d_2 eventStore, Y3.f_2 config, a_2 clock) {
      return (x_2) T3.d_2.d(SchedulerModule.provideWorkScheduler(context, eventStore, config, clock));
   }

   @Override
   public x_2 get() {
      // Despite their names, schedulerProvider must yield a Y3.f_2 and synchronizerProvider an
      // a_2. Any other wiring fails the casts with ClassCastException. The argument order must
      // match provideWorkScheduler's parameters.
      return provideWorkScheduler((Context) this.contextProvider.get(), (Z3.d_2) this.eventStoreProvider.get(), (Y3.f_2) this.schedulerProvider.get(), (a_2) this.synchronizerProvider.get());
   }
}
