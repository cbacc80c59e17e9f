/*
 * Runs the pending tasks against the core and then signals the core through
 * onPostAcceptanceTasksRun. The running flag makes runAll run only once until reset clears it. A
 * full reset also clears completed and replaces the task list.
 */
package com.bravemex.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class PostAcceptanceTasks {
    private static final AtomicBoolean running = new AtomicBoolean(false);
    private static final AtomicBoolean completed = new AtomicBoolean(false);

    private static List<Task> pendingTasks = new ArrayList<>();

    interface Task {
        void run(BraveMexCore core);
    }

    static void runAll(BraveMexCore core) {
        if (running.compareAndSet(false, true)) {
            // Iterates over a copy, so the list can be replaced or changed while the tasks run.
            for (Task task : new ArrayList<Task>(pendingTasks)) {
                runTask(core, task);
            }
            core.onPostAcceptanceTasksRun();
        }
    }

    static void runTask(BraveMexCore core, Task task) {
        try {
            task.run(core);
        } catch (Throwable throwable) {
            Log.e("BraveMex", "Failed to run post acceptance task", throwable);
        }
    }

    static void reset(boolean full) {
        running.set(false);
        if (full) {
            completed.set(false);
            pendingTasks = new ArrayList<>();
        }
    }
}
