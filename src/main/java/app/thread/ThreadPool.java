/*
 * Process-wide singleton around a single-thread executor. Every task given to execute runs off the
 * main thread, one at a time, in the order it was submitted.
 */
package app.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background thread of the printer code. Tasks run one after another, so a connect
 * closes the previous port before the next connect opens one.
 */
public class ThreadPool {
    private static final ThreadPool instance = new ThreadPool();
    /**
     * If a task throws, its thread ends, and the executor starts a new thread for the next task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ThreadPool getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
