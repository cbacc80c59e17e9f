/*
 * Lets a coroutine wait for a Play services Task. await passes no token source to awaitImpl. If
 * the task has already completed, awaitImpl returns at once; otherwise it builds a cancellable
 * continuation and registers a completion listener that resumes it. It returns either the task's
 * result or the coroutine-suspended marker, which tells the calling suspend machinery to wait.
 * Failures go through rethrow, so checked exceptions escape unwrapped.
 */
package tasks.coroutines;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CancellableContinuationImpl;

import java.util.concurrent.CancellationException;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;

import kotlin.coroutines.jvm.internal.DebugProbesKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public abstract class TasksKt {
   // Throws the given throwable without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // Generic erasure makes this cast unchecked, so any throwable, checked or not, is thrown as
      // it is.
      throw (T) thrown;
   }

   /**
    * Because no token source is passed, cancelling the coroutine does not cancel anything on the
    * task's side.
    */
   public static final Object await(Task task, Continuation continuation) {
      return awaitImpl(task, null, continuation);
   }

   // Returns the result of a completed task at once; otherwise suspends until the task's completion listener resumes the coroutine.
   private static final Object awaitImpl(Task task, CancellationTokenSource cancellationTokenSource, Continuation continuation) {
      try {
         if (task.isComplete()) {
            // The exception is checked before isCanceled, so a failed task throws its own
            // exception, and only a cancelled task without one throws CancellationException.
            Exception exception = task.getException();
            if (exception != null) {
               throw exception;
            }
            if (task.isCanceled()) {
               throw new CancellationException("Task " + task + " was cancelled normally.");
            }
            return task.getResult();
         }
         CancellableContinuationImpl cont = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
         final CancellableContinuation cancellable = cont;
         // Links the continuation to the caller's job, so cancelling the coroutine cancels this
         // wait.
         cont.initCancellability();
         // DirectExecutor runs the listener on whatever thread completes the task. Because the
         // continuation was built from the intercepted continuation, resuming goes through the
         // coroutine's dispatcher.
         task.addOnCompleteListener(DirectExecutor.instance, new OnCompleteListener() {
            @Override
            public final void onComplete(Task completedTask) {
               Exception exception = completedTask.getException();
               if (exception == null) {
                  if (completedTask.isCanceled()) {
                     cancellable.cancel(null);
                  } else {
                     Continuation target = cancellable;
                     target.resumeWith(completedTask.getResult());
                  }
               } else {
                  Continuation target = cancellable;
                  target.resumeWith(ResultKt.createFailure(exception));
               }
            }
         });
         if (cancellationTokenSource != null) {
            // Cancels the token source when the coroutine is cancelled.
            final class CancelTokenOnCancellation extends Lambda implements Function1 {
               CancelTokenOnCancellation() {
                  super(1);
               }

               public final void onCancelled(Throwable cause) {
                  cancellationTokenSource.cancel();
               }

               @Override
               public Object invoke(Object cause) {
                  onCancelled((Throwable) cause);
                  return Unit.INSTANCE;
               }
            }
            cont.invokeOnCancellation(new CancelTokenOnCancellation());
         }

         // If the listener has already run, for example because the task finished just after the
         // isComplete check, this yields the outcome at once; otherwise it returns the suspended
         // marker.
         Object result = cont.getResult();
         if (result == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            DebugProbesKt.probeCoroutineSuspended(continuation);
         }

         return result;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }
}
