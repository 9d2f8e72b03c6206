package com.torbedor.iReader.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's background thread pool (daemon threads). */
public class ThreadPoolHelper {
    private static final ThreadPoolHelper INSTANCE = new ThreadPoolHelper();
    private final ExecutorService executor;

    private ThreadPoolHelper() {
        final AtomicInteger n = new AtomicInteger();
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ireader-pool-" + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    public static ThreadPoolHelper getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable r) {
        executor.execute(r);
    }

    public static void runInBackground(Runnable r) {
        INSTANCE.execute(r);
    }
}
