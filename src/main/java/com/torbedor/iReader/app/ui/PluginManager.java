package com.torbedor.iReader.app.ui;

import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Init groups: init(group, task) runs a group's init on a thread of its own; waiting(group) blocks until it has run
 * (at once for a group never started, and inside the group's own task).
 */
public class PluginManager {
    private static final PluginManager sInstance = new PluginManager();

    private final Map<String, CountDownLatch> done = new HashMap<>();
    private final Map<String, Thread> runners = new HashMap<>();

    public static PluginManager getInstance() {
        return sInstance;
    }

    public void init(final String groupId, final Runnable task) {
        final CountDownLatch latch = new CountDownLatch(1);
        Thread runner = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    LOG.E("PluginManager", groupId + " init failed: " + e);
                } finally {
                    latch.countDown();
                }
            }
        }, groupId);
        synchronized (done) {
            done.put(groupId, latch);
            runners.put(groupId, runner);
        }
        runner.start();
    }

    public void waiting(String groupId) {
        CountDownLatch latch;
        Thread runner;
        synchronized (done) {
            latch = done.get(groupId);
            runner = runners.get(groupId);
        }
        if (latch == null || Thread.currentThread() == runner) {
            return;
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
