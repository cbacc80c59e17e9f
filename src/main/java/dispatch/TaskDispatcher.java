package dispatch;

import android.os.Looper;

/**
 * Defers callbacks to the main thread; HandlerDispatcher is the implementation.
 */
public abstract class TaskDispatcher {

    public interface Callback {
        void execute();
    }

    public abstract void post(Callback callback);

    public abstract void remove(Callback callback);

    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
