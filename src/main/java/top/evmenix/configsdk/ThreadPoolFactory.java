/*
 * Shares one cached thread pool across the SDK through a single static instance; executeTask hands
 * each Runnable to it, and the pool starts a new thread whenever no idle one is free.
 */
package top.evmenix.configsdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that runs the SDK's background work.
 */
public class ThreadPoolFactory {
    private static final ThreadPoolFactory normalThread = new ThreadPoolFactory();

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static ThreadPoolFactory getNormalThread() {
        return normalThread;
    }

    public void executeTask(Runnable task) {
        executor.execute(task);
    }
}
