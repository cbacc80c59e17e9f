package tasks.coroutines;

import L4.f_2;
import L4.l_2;

import M8.k_2;

import java.util.concurrent.CancellationException;

import o8.m_2;
import o8.n_2;
import o8.v_2;

import r8.d_2;

import t8.h_2;

public abstract class TasksKt {
   // Throws the given throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast is erased, so the original throwable escapes unchanged, even when it is checked.
      throw (T) thrown;
   }

   public static final Object await(l_2 task, d_2 continuation) {
      return awaitImpl(task, null, continuation);
   }

   // Returns the result of a completed task at once; otherwise suspends until the task's completion listener resumes the coroutine.
   private static final Object awaitImpl(l_2 task, L4.b_2 cancellationTokenSource, d_2 continuation) {
      try {
         if (task.n()) {
            Exception exception = task.k();
            if (exception != null) {
               // A stored exception takes precedence over the cancelled flag.
               throw exception;
            }
            if (task.m()) {
               throw new CancellationException("Task " + task + " was cancelled normally.");
            }
            return task.l();
         }
         M8.l_2 cont = new M8.l_2(s8.b_2.c(continuation), 1);
         final k_2 cancellable = cont;
         cont.G();
         // The direct executor runs this listener on whatever thread completes the task.
         task.c(DirectExecutor.instance, new f_2() {
            @Override
            public final void a(l_2 completedTask) {
               Exception exception = completedTask.k();
               if (exception == null) {
                  if (completedTask.m()) {
                     // A cancelled task cancels the continuation with a null cause rather than
                     // resuming it.
                     k_2.a_2.a(cancellable, null, 1, null);
                  } else {
                     d_2 target = cancellable;
                     target.c(m_2.a(completedTask.l()));
                  }
               } else {
                  d_2 target = cancellable;
                  target.c(m_2.a(n_2.a(exception)));
               }
            }
         });
         // await passes null here, so it never registers this handler.
         if (cancellationTokenSource != null) {
            // Cancels the token source when the coroutine is cancelled.
            final class CancelTokenOnCancellation extends B8.l_2 implements A8.l_2 {
               CancelTokenOnCancellation() {
                  super(1);
               }

               public final void onCancelled(Throwable cause) {
                  cancellationTokenSource.a();
               }

               @Override
               public Object g(Object cause) {
                  onCancelled((Throwable) cause);
                  return v_2.a;
               }
            }
            cont.i(new CancelTokenOnCancellation());
         }

         // Returns either the value or the suspension marker. The marker tells the caller to wait
         // for the listener.
         Object result = cont.A();
         if (result == s8.b_2.e()) {
            h_2.c(continuation);
         }

         return result;
      } catch (Throwable thrown) {
         // Rethrowing avoids wrapping, so callers see the task's own exception.
         throw rethrow(thrown);
      }
   }
}
