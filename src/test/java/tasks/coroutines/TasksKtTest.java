package tasks.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import java.util.concurrent.CancellationException;
import kotlin.ResultKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TasksKtTest {
    // the coroutine that awaits: keeps what it is resumed with
    static class Waiter implements Continuation<Object> {
        Object resumed;

        @Override
        public CoroutineContext getContext() {
            return EmptyCoroutineContext.INSTANCE;
        }

        @Override
        public void resumeWith(Object result) {
            resumed = result;
        }
    }

    @Test
    public void completedTaskGivesItsValueOrThrows() {
        assertEquals("v", TasksKt.await(Tasks.forResult("v"), new Waiter()));
        IllegalStateException fault = new IllegalStateException("x");
        assertSame(fault, assertThrows(IllegalStateException.class,
                () -> TasksKt.await(Tasks.forException(fault), new Waiter())));
        assertThrows(CancellationException.class, () -> TasksKt.await(Tasks.forCanceled(), new Waiter()));
    }

    @Test
    public void pendingTaskSuspendsAndResumesOnCompletion() {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        Waiter waiter = new Waiter();
        assertSame(IntrinsicsKt.getCOROUTINE_SUSPENDED(), TasksKt.await(source.getTask(), waiter));
        assertNull(waiter.resumed);
        source.setResult("late");
        assertEquals("late", waiter.resumed);

        TaskCompletionSource<String> failing = new TaskCompletionSource<>();
        Waiter failed = new Waiter();
        TasksKt.await(failing.getTask(), failed);
        IllegalStateException fault = new IllegalStateException("y");
        failing.setException(fault);
        assertSame(fault, assertThrows(IllegalStateException.class, () -> ResultKt.throwOnFailure(failed.resumed)));

        CancellationTokenSource cancel = new CancellationTokenSource();
        Waiter stopped = new Waiter();
        TasksKt.await(new TaskCompletionSource<String>(cancel.getToken()).getTask(), stopped);
        cancel.cancel();
        // the token tells its task on the main looper
        ShadowLooper.idleMainLooper();
        assertThrows(CancellationException.class, () -> ResultKt.throwOnFailure(stopped.resumed));
    }
}
