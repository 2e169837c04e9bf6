package com.inet.thread;

import com.inet.error.ErrorCode;

import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A read-write lock per key that counts its read and write holds. The writing thread can acquire the write lock
 * multiple times.
 */
public class CountedReadWriteLock {

    /**
     * One lock object per key, all guarded by this map's monitor, which waiters also block on. An
     * entry exists only while holds are counted and is removed on the last unlock.
     */
    private static final HashMap<Object, CountedReadWriteLock> locks = new HashMap<>();

    private final Object key;

    private Thread owner;
    private int writeHolds;
    private int readHolds;

    private CountedReadWriteLock(Object key) {
        this.key = key;
    }

    /**
     * Get the read-write lock instance for the given key or create it if not exists.<br>
     * This lock will block if another thread holds a write lock and do not have another one.
     *
     * @param key for lock identification
     * @param write true if a write lock is required, false if a read lock
     * @return the read-write lock instance
     */
    public static @Nonnull CountedReadWriteLock getReadWriteLock(Object key, boolean write) {
        // A timeout of 0 waits without limit.
        return getReadWriteLock(key, write, 0);
    }

    /**
     * Get the read-write lock instance for the given key or create it if not exists.<br>
     * This lock will block if another thread holds a write lock and do not have another one.
     *
     * @param key for lock identification
     * @param write true if a write lock is required, false if a read lock
     * @param timeout time in milliseconds to wait for the lock, if no value (0) is the default it will be blocked until
     *            the lock is aquired
     * @return the read-write lock instance
     * @throws TimeoutException if the lock cannot be created within the timeout
     */
    public static @Nonnull CountedReadWriteLock getReadWriteLock(Object key, boolean write, long timeout) {
        // Example: timeout 500 gives endTime = now + 500, and each wake-up recomputes the
        // remaining wait. A timeout of 0 or below never expires.
        long endTime = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
        synchronized (locks) {
            while (true) {
                CountedReadWriteLock lock = tryReadWriteLockInstance(key, write);
                if (lock != null) {
                    return lock;
                }
                try {
                    long waiting;
                    if (timeout > 0) {
                        waiting = endTime - System.currentTimeMillis();
                        if (waiting <= 0) {
                            CountedReadWriteLock lockState = locks.get(key);
                            TimeoutException timeoutException = new TimeoutException(
                                "Timeout while waiting for " + (write ? "write" : "read") + " lock: " + key
                                + ", timeout: " + timeout + ", current state: " + lockState);
                            // The owning thread's current stack is attached as a suppressed
                            // exception, to show where the write lock is held.
                            if (lockState != null) {
                                Thread ownerThread = lockState.owner;
                                if (ownerThread != null) {
                                    @SuppressWarnings({"nls", "ThrowableInstanceNeverThrown"})
                                    @Nonnull Exception ownerThreadStack = new Exception(ownerThread.getName());
                                    ownerThreadStack.setStackTrace(ownerThread.getStackTrace());
                                    timeoutException.addSuppressed(ownerThreadStack);
                                }
                            }
                            // This is thrown inside the try, so it also passes through the catch
                            // below.
                            throw timeoutException;
                        }
                    } else {
                        waiting = 0;
                    }
                    // wait(0) sleeps until unlock calls notifyAll. The loop then retries the
                    // acquisition.
                    locks.wait(waiting);
                } catch (Exception ex) {
                    throw ErrorCode.throwAny(ex);
                }
            }
        }
    }

    /**
     * Try to get the read-write lock instance for the given key or create it if not exists.<br>
     * This lock will return null if another thread holds a write lock and do not have another one.
     *
     * @param key for lock identification
     * @param write true if a write lock is required, false if a read lock
     * @return the read-write lock instance or null if it cannot be get or created
     */
    public static @Nullable CountedReadWriteLock tryReadWriteLockInstance(Object key, boolean write) {
        synchronized (locks) {
            CountedReadWriteLock lock = locks.get(key);
            if (lock == null) {
                lock = new CountedReadWriteLock(key);
                locks.put(key, lock);
            }
            if (write) {
                Thread currentThread = Thread.currentThread();
                // A write needs no read holds and no other owner. The owning thread may take it
                // again, which raises writeHolds. A reader cannot upgrade to a write.
                if (lock.readHolds > 0 || lock.owner != null && lock.owner != currentThread) {
                    return null;
                }
                lock.owner = currentThread;
                lock.writeHolds++;
            } else {
                // A read fails whenever a write is held, even for the thread that owns it.
                if (lock.writeHolds > 0) {
                    return null;
                }
                lock.readHolds++;
            }
            return lock;
        }
    }

    /**
     * Release the lock
     *
     * @param write true if a write lock is released, false if a read lock
     * @return true if no lock is held anymore
     */
    public boolean unlock(boolean write) {
        synchronized (locks) {
            if (write) {
                writeHolds--;
            } else {
                readHolds--;
            }
            // Only when both counts reach zero is the entry dropped and all waiters woken. A later
            // request for the key creates a fresh instance.
            if (writeHolds <= 0 && readHolds <= 0) {
                locks.remove(key);
                locks.notifyAll();
                return true;
            }
            return false;
        }
    }

    @Override
    public @Nonnull String toString() {
        // Example: key "cfg" with two readers and no writer prints "cfg 2/0 null".
        return key + " " + readHolds + "/" + writeHolds + " " + owner;
    }

    /**
     * Dump the current state of all read write locks.
     *
     * @param writer to add the data
     * @throws IOException for errors while writing the information
     */
    static void dumpState(@Nonnull Writer writer) throws IOException {
        synchronized (locks) {
            for (Map.Entry<Object, CountedReadWriteLock> lock : locks.entrySet()) {
                // Writes one tab-indented line per key that is still held.
                writer.append('\t').append(String.valueOf(lock.getValue())).append('\n');
            }
        }
    }
}
