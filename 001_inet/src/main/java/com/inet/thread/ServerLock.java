package com.inet.thread;

/**
 * A held lock that is released with {@link #close()}, for use in try-with-resources.
 *
 * @see ThreadUtils#getLock(Object)
 */
public interface ServerLock extends AutoCloseable {

    /**
     * Release the lock. Must be called by the thread that acquired it.
     */
    @Override
    void close();
}
