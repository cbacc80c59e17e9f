package dispatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HandlerDispatcherTest {

    @Test
    public void mainThreadPostsRunOnceOnTheLooperUnlessRemoved() {
        HandlerDispatcher dispatcher = new HandlerDispatcher();
        AtomicInteger runs = new AtomicInteger();
        TaskDispatcher.Callback callback = runs::incrementAndGet;

        dispatcher.post(callback);
        dispatcher.post(callback);
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());

        dispatcher.post(callback);
        dispatcher.remove(callback);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
    }

    @Test
    public void backgroundPostRunsAtOnceOnTheCallersThread() throws Exception {
        HandlerDispatcher dispatcher = new HandlerDispatcher();
        Thread[] ranOn = new Thread[1];
        Thread worker = new Thread(() -> dispatcher.post(() -> ranOn[0] = Thread.currentThread()));
        worker.start();
        worker.join();
        assertEquals(worker, ranOn[0]);
    }
}
