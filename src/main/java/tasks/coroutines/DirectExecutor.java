package tasks.coroutines;

import java.util.concurrent.Executor;

// Runs each command on the calling thread.
final class DirectExecutor implements Executor {
    public static final DirectExecutor instance = new DirectExecutor();

    private DirectExecutor() {
        super();
    }

    @Override
    public void execute(Runnable command) {
        // Runs synchronously, so any exception reaches the caller of execute.
        command.run();
    }
}
