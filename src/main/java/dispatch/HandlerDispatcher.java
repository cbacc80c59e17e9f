/*
 * Callbacks posted on the main thread are collected in a pending list and run together in one
 * later main-looper message. A post from any other thread runs the callback at once on the
 * caller's thread. Only the first callback of a batch posts dispatchRunnable, and later callbacks
 * ride on that message. The runnable swaps the two lists under the lock and runs the batch outside
 * it, so callbacks posted meanwhile start a new batch.
 */
package dispatch;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

class HandlerDispatcher extends TaskDispatcher {
   private final Object lock = new Object();
   // Swaps the pending and running lists under the lock, then runs the swapped-in batch.
   private final Runnable dispatchRunnable = new Runnable() {
      @Override
      public void run() {
         synchronized (HandlerDispatcher.this.lock) {
            ArrayList list = HandlerDispatcher.this.running;
            HandlerDispatcher.this.running = HandlerDispatcher.this.pending;
            HandlerDispatcher.this.pending = list;
         }

         int size = HandlerDispatcher.this.running.size();

         for (int i = 0; i < size; ++i) {
            ((TaskDispatcher.Callback) HandlerDispatcher.this.running.get(i)).execute();
         }

         // Leaves running empty, so after the next swap pending starts empty and the size-one
         // check posts the runnable again.
         HandlerDispatcher.this.running.clear();
      }
   };
   private ArrayList pending = new ArrayList();
   private ArrayList running = new ArrayList();
   private final Handler handler;

   public HandlerDispatcher() {
      this.handler = new Handler(Looper.getMainLooper());
   }

   @Override
   public void remove(TaskDispatcher.Callback callback) {
      synchronized (this.lock) {
         this.pending.remove(callback);
      }
   }

   @Override
   public void post(TaskDispatcher.Callback callback) {
      if (!TaskDispatcher.isMainThread()) {
         callback.execute();
      } else {
         boolean shouldPost = false;
         synchronized (this.lock) {
            // A callback that is already pending is not queued a second time.
            if (this.pending.contains(callback)) {
               return;
            }

            this.pending.add(callback);
            if (this.pending.size() == 1) {
               shouldPost = true;
            }
         }

         if (shouldPost) {
            this.handler.post(this.dispatchRunnable);
         }
      }

   }
}
