package com.bravemex.core;

import logging.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the telemetry SDK's post-initialisation tasks (the SDK core is not served): work
 * that needs a running core. A task runs at once while a core runs, else when
 * BraveMexCore.setInstance starts one; either way it gets the core and the time it was handed
 * in. A failing task is logged and dropped, so the caller (CrashHandler among them) goes on.
 */
public final class PostInitializationTasks {
    private static final Logger log = new Logger("post-init");
    private static final List<Consumer<BraveMexCore>> waiting = new ArrayList<>();

    public interface Task {
        void run(BraveMexCore core, Long timestamp);
    }

    private PostInitializationTasks() {
    }

    public static void run(Task task) {
        Long timestamp = System.currentTimeMillis();
        BraveMexCore core;
        synchronized (PostInitializationTasks.class) {
            core = BraveMexCore.maybeGetInstance();
            if (core == null) {
                waiting.add(started -> runTask(task, started, timestamp));
                return;
            }
        }
        runTask(task, core, timestamp);
    }

    /** Runs the tasks that waited for {@code core}, in the order they came. */
    static void runWaiting(BraveMexCore core) {
        List<Consumer<BraveMexCore>> tasks;
        synchronized (PostInitializationTasks.class) {
            tasks = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Consumer<BraveMexCore> task : tasks) {
            task.accept(core);
        }
    }

    private static void runTask(Task task, BraveMexCore core, Long timestamp) {
        try {
            task.run(core, timestamp);
        } catch (Throwable t) {
            log.error("Failed to run post initialisation task", t);
        }
    }
}
