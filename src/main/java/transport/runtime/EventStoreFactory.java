package transport.runtime;

import T3.b_2;

import b4.a_2;

import javax.inject.Provider;

public final class EventStoreFactory implements b_2 {
   private final Provider provider;

   /**
    * The provider must yield an a_2, or get fails with a ClassCastException.
    */
   public EventStoreFactory(Provider clockProvider) {
      this.provider = clockProvider;
   }

   public static Y3.f_2 provideEventStore(a_2 clock) {
      return (Y3.f_2) T3.d_2.d(EventStoreModule.provideEventStore(clock));
   }

   public static EventStoreFactory create(Provider clockProvider) {
      return new EventStoreFactory(clockProvider);
   }

   @Override
   public Y3.f_2 get() {
      // Nothing is cached here, and each call asks the provider again.
      return provideEventStore((a_2) this.provider.get());
   }
}
