/*
 * Wraps a fair ReentrantReadWriteLock so callers can take the write or read lock directly, or take
 * the write lock only in the mode chosen at construction. Each lock call must be matched by the
 * same kind of unlock on the same thread, because unlocking a lock the thread does not hold throws
 * IllegalMonitorStateException.
 */
package com.inet.search.index;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Encapsulates a ReadWriteLock to support locking as exclusive lock or a shared lock depending on the wrapped type
 */
class IndexLock
{

    /**
     * The true argument makes the lock fair, so waiting threads acquire it roughly in arrival
     * order.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock( true);

    private final Lock readLock = readWriteLock.readLock();

    private final Lock writeLock = readWriteLock.writeLock();

    private final boolean exclusive;

    IndexLock( boolean exclusive )
    {
        this.exclusive = exclusive;
    }

    boolean isExclusive()
    {
        return exclusive;
    }

    void lockIfExclusive()
    {
        if( exclusive )
        {
            writeLock.lock();
        }
    }

    void unlockIfExclusive()
    {
        if( exclusive )
        {
            writeLock.unlock();
        }
    }

    /**
     * In non-exclusive mode this takes the write lock, not the read lock, so it blocks readers and
     * writers alike.
     */
    void lockIfShared()
    {
        if( !exclusive )
        {
            writeLock.lock();
        }
    }

    void unlockIfShared()
    {
        if( !exclusive )
        {
            writeLock.unlock();
        }
    }

    void lockWrite()
    {
        writeLock.lock();
    }

    void unlockWrite()
    {
        writeLock.unlock();
    }

    void lockRead()
    {
        readLock.lock();
    }

    void unlockRead()
    {
        readLock.unlock();
    }

}
