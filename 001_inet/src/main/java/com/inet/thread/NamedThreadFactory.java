package com.inet.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Factory for thread with names.
 *
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger counter = new AtomicInteger();

    private final String namePrefix;

    /**
     * Default constructor if threads should be created.
     *
     * @param name prefix for the thread names
     */
    public NamedThreadFactory(String name) {
        namePrefix = name;
    }

    @SuppressWarnings("null")
    @Override
    public Thread newThread(Runnable r) {
        // Numbering starts at 1: the prefix "worker-" gives "worker-1", "worker-2" and so on.
        Thread t = new Thread(r, namePrefix + counter.incrementAndGet());
        // Set explicitly because a new thread otherwise inherits daemon status and priority from
        // the creating thread. Being non-daemon, these threads keep the JVM alive.
        t.setDaemon(false);
        t.setPriority(Thread.NORM_PRIORITY);
        return t;
    }
}
