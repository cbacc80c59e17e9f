package app.sync;

import store.ItemSource;
import model.SnapshotItem;
import scheduling.TaskQueue;

import java.util.concurrent.Executor;

public class SyncRunner {
    private final Executor executor;
    private final ItemSource source;
    private final Dispatcher dispatcher;
    private final TaskQueue taskQueue;

    SyncRunner(
            Executor executor,
            ItemSource source,
            Dispatcher dispatcher,
            TaskQueue taskQueue) {
        this.executor = executor;
        this.source = source;
        this.dispatcher = dispatcher;
        this.taskQueue = taskQueue;
    }

    private Object drainSource()  {
        for (SnapshotItem item : source.items()) {
            dispatcher.dispatch(item, 1);
        }

        return null;
    }

    private void scheduleDispatch() {
        taskQueue.enqueue(() -> drainSource());
    }

    public void start() {
        executor.execute(() -> scheduleDispatch());
    }
}
