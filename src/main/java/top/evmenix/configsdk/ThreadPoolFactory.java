package top.evmenix.configsdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared pool that runs the SDK's background work.
 */
public class ThreadPoolFactory {
    private static ThreadPoolFactory normalThread;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized ThreadPoolFactory getNormalThread() {
        if (normalThread == null) {
            normalThread = new ThreadPoolFactory();
        }
        return normalThread;
    }

    public void executeTask(Runnable task) {
        executor.execute(task);
    }
}
