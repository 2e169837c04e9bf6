package com.inet.thread;

import com.inet.error.ErrorCode;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.veto.VetoManager;
import com.inet.plugin.veto.VetoStatus;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utils method for working with threads and jobs.
 */
public abstract class ThreadUtils
{

    /**
     * Keyed by equals/hashCode of the caller's key and guarded by its own monitor. An entry lives
     * only while its count is above zero.
     */
    private static final HashMap<Object, Semaphore> semaphores = new HashMap<Object, Semaphore>();

    /**
     * Same lifecycle as semaphores, guarded by its own monitor. The count covers waiting threads
     * as well as the holder, so a key is not dropped while someone still blocks on it.
     */
    private static final HashMap<Object, CountedKeyLock> keyedLocks = new HashMap<Object, CountedKeyLock>();

    /**
     * Serializes getMultipleLocks attempts, and is waited on between retries.
     */
    private final static Object multipleLocksMonitor = new Object();

    private static final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();

    private static final boolean cpuTimeSupported = threadMXBean.isCurrentThreadCpuTimeSupported();


    /**
     * Enabling CPU time and contention monitoring lets formatThread report cpu and elapsed values
     * instead of -1. A failure is only logged, so loading the class never fails here.
     */
    static
    {
        try
        {
            if( cpuTimeSupported )
            {
                threadMXBean.setThreadCpuTimeEnabled( true );
            }
            if( threadMXBean.isThreadContentionMonitoringSupported() )
            {
                threadMXBean.setThreadContentionMonitoringEnabled( true );
            }
        }
        catch( Throwable e )
        {
            LogManager.getConfigLogger().error( e );
        }
    }

    /**
     * Stop the given thread by sending interrupt and waiting for death.
     *
     * @param thread the thread to stop
     * @return true if thread is stopped
     */
    public static boolean stopThread( Thread thread )
    {
        // A thread cannot join itself, so null or the current thread returns false at once.
        if( thread != null && thread != Thread.currentThread() )
        {
            Logger applicationLogger = LogManager.getApplicationLogger();
            if( applicationLogger.isDebug() )
            {
                applicationLogger
                    .debug( "wait until '" + thread.getName() + "' thread dies from thread '" + Thread.currentThread()
                        .getName() + "'" );
            }
            // At most 1000 rounds of interrupt plus a 10 ms join, about 10 seconds. The interrupt
            // is re-sent each round because the target may clear its flag and keep running.
            for( int i = 0; i < 1000; i++ )
            {
                thread.interrupt();
                try
                {
                    thread.join( 10 );
                    if( !thread.isAlive() )
                    {
                        if( applicationLogger.isDebug() )
                        {
                            applicationLogger.debug( "'" + thread.getName() + "' thread ended" );
                        }
                        return true;
                    }
                }
                catch( InterruptedException e )
                {
                    // The interrupt on the calling thread is only logged and the loop goes on, so
                    // the caller keeps waiting.
                    applicationLogger.error( e );
                }
            }
            if( thread.isAlive() )
            {
                applicationLogger.error( "thread '" + thread.getName() + "' is alive" );
                try
                {
                    // A depth of Integer.MAX_VALUE gives the whole stack. If the thread ended
                    // meanwhile, getThreadInfo returns null and the failure lands in the catch
                    // below.
                    applicationLogger.error( threadMXBean.getThreadInfo( thread.threadId(), Integer.MAX_VALUE ).toString() );
                }
                catch( Throwable t )
                {
                    applicationLogger.error( t );
                }
            }
        }
        return false;
    }

    /**
     * Get a semaphore for the given key.
     *
     * @param key any key object
     * @return the semaphore
     */
    public static @Nonnull Semaphore getSemaphore( Object key )
    {
        synchronized( semaphores )
        {
            Semaphore s = semaphores.get( key );
            if( s == null )
            {
                s = new Semaphore( key );
                semaphores.put( key, s );
            }
            s.count++;
            return s;
        }
    }

    /**
     * A semaphore hold by {@link ThreadUtils}.
     */
    public static class Semaphore implements Closeable
    {
        private Object key;

        private int count;

        /**
         * @param key any key object
         */
        Semaphore( Object key )
        {
            this.key = key;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close()
        {
            synchronized( semaphores )
            {
                // The last close removes the entry, so a later getSemaphore for the key creates a
                // fresh instance.
                if( --count == 0 )
                {
                    semaphores.remove( key );
                }
            }
        }

    }

    /**
     * Check the current thread for interruption.
     *
     * @throws InterruptedException if interrupted
     */
    public static void checkInterruption() throws InterruptedException
    {
        // isInterrupted does not clear the flag, so it is still set after the exception is thrown.
        if( Thread.currentThread().isInterrupted() )
        {
            throw new InterruptedException();
        }
    }

    /**
     * Get a lock for the given key. This can be used for ensuring only one thread is doing the work and locking the
     * key again will wait until the key is unlocked.<p>
     * Example:
     * <pre>
     * try( ServerLock serverLock = ThreadUtils.getLock( key ) )
     * {
     *     // the work should be done exclusively for the key
     * }
     * </pre>
     *
     * @param key to lock again.
     * @return the lock.
     */
    public static @Nonnull ServerLock getLock( Object key )
    {
        // The count is raised before blocking, so the entry cannot be removed while this thread
        // waits. Otherwise a second lock object could be created for the same key, and the key
        // would no longer be exclusive.
        CountedKeyLock lock = acquireEntry( key );
        lock.lock();
        // Close once, from the locking thread. Repeated getLock calls by one thread are reentrant:
        // each raises count and hold count by one, and each close releases one.
        return () -> lock.close();
    }

    /**
     * Find the countedLock or create it if not exists.
     *
     * @param key to lock
     * @return the lock
     */
    private static @Nonnull CountedKeyLock acquireEntry( Object key )
    {
        synchronized( keyedLocks )
        {
            CountedKeyLock lock = keyedLocks.get( key );
            if( lock == null )
            {
                lock = new CountedKeyLock( key );
                keyedLocks.put( key, lock );
            }
            lock.count++;
            return lock;
        }
    }

    /**
     * Try to get a lock for the given key. This can be used for ensuring only one thread is doing the work and locking
     * the key again will return null until the key is unlocked.<p>
     * Example:
     * <pre>
     * try( Closeable lock = ThreadUtils.tryLock( key ) )
     * {
     *     if( lock != null )
     *     {
     *         // guarded code block for a single thread
     *     }
     * }
     * </pre>
     *
     * @param key to lock again.
     * @return the lock or null if the key is locked.
     * @see #getLock(Object)
     */

    public static @Nullable ServerLock tryLock( Object key )
    {
        // The entry is registered first for the same reason as in getLock.
        CountedKeyLock lock = acquireEntry( key );
        if( lock.tryLock() )
        {
            return () -> lock.close();
        }
        // On failure this call's count increment is undone, removing the entry if no other thread
        // uses it.
        synchronized( keyedLocks )
        {
            if( --lock.count == 0 )
            {
                keyedLocks.remove( key );
            }
        }
        return null;
    }

    /**
     * A lock for a given key. The most functionality is the care of the internal counter.
     */
    public static class CountedKeyLock extends ReentrantLock implements Closeable
    {
        private Object key;

        private int count;

        private CountedKeyLock( Object key )
        {
            // false makes the lock non-fair.
            super( false );
            this.key = key;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void close()
        {
            // unlock runs before the count is lowered. If the calling thread does not hold the
            // lock, ReentrantLock throws IllegalMonitorStateException and the count is left
            // unchanged.
            super.unlock(); // this must be called in any case
            removeIfUnused();
        }

        /**
         * Must be called exactly once per acquireEntry. It runs under the map monitor so the count
         * and the map stay in step.
         */
        private void removeIfUnused()
        {
            synchronized( keyedLocks )
            {
                if( --count == 0 )
                {
                    keyedLocks.remove( key );
                }
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void unlock()
        {
            // delegates to close so that the internal counter is always handled
            close();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public @Nonnull String toString()
        {
            // The count appears in threadDump and includes threads still waiting for the key.
            return super.toString() + "[count " + count + "]";
        }
    }

    /**
     * Get a read lock for the given key.
     *
     * @param key to get again.
     * @return the closeable to close. Guarantee to be never null.
     * @see #getLock(Object)
     */
    public static @Nonnull ServerLock getReadLock( Object key )
    {
        return getReadLock( key, 0 );
    }

    /**
     * Get a read lock for the given key.
     *
     * @param key to get again.
     * @param creationTimeout the timeout passed on when acquiring the read-write lock.
     * @return the closeable to close. Guarantee to be never null.
     * @see #getLock(Object)
     */
    public static @Nonnull ServerLock getReadLock( Object key, long creationTimeout )
    {
        CountedReadWriteLock lock = CountedReadWriteLock.getReadWriteLock( key, false, creationTimeout );
        // The flag given to unlock must match the one used to acquire, here the read side.
        return () -> lock.unlock( false );
    }

    /**
     * Get a lock for the given key. This can be used for ensuring only one thread is doing the work and locking the
     * key again will wait until the key is unlocked.
     * <p>
     * Example:
     * <pre>
     * try( Closeable lock = ThreadUtils.getWriteLock( key ) )
     * {
     *     // the work should be done exclusively for the key
     * }
     * </pre>
     *
     * @param key to lock again.
     * @return the closeable to close. Guarantee to be never null.
     * @see #getLock(Object)
     * @see #getWriteLock(Object, long)
     */
    public static @Nonnull ServerLock getWriteLock( Object key )
    {
        return getWriteLock( key, 0 );
    }

    /**
     * Get a lock for the given key. This can be used for ensuring only one thread is doing the work and locking the
     * key again will wait until the key is unlocked.
     * <p>
     * Example:
     * <pre>
     * try( Closeable lock = ThreadUtils.getWriteLock( key, 100 ) )
     * {
     *     // the work should be done exclusively for the key
     * }
     * </pre>
     *
     * @param key to lock again.
     * @param creationTimeout the timeout passed on when acquiring the read-write lock.
     * @return the closeable to close. Guarantee to be never null.
     * @see #getLock(Object)
     * @see #getWriteLock(Object, long)
     */
    public static @Nonnull ServerLock getWriteLock( Object key, long creationTimeout )
    {
        CountedReadWriteLock lock = CountedReadWriteLock.getReadWriteLock( key, true, creationTimeout );
        return () -> lock.unlock( true );
    }

    /**
     * Try to get a read-lock for the given key.<pre>
     * try( Closeable lock = ThreadUtils.tryReadLock( key ) )
     * {
     *     if( lock != null )
     *     {
     *         // guarded code block
     *     }
     * }
     * </pre>
     *
     * @param key to lock again.
     * @return the lock or null if the lock could not be acquired.
     */
    public static @Nullable ServerLock tryReadLock( Object key )
    {
        return tryGetReadWriteLock( key, false );
    }

    /**
     * Try to get a write-lock for the given key.<pre>
     * try( Closeable lock = ThreadUtils.tryWriteLock( key ) )
     * {
     *     if( lock != null )
     *     {
     *         // guarded code block for a single thread
     *     }
     * }
     * </pre>
     *
     * @param key to lock again.
     * @return the lock or null if the lock could not be acquired.
     */
    public static @Nullable ServerLock tryWriteLock( Object key )
    {
        return tryGetReadWriteLock( key, true );
    }

    /**
     * Try to get a read or write lock for the given key.
     *
     * @param key the related key
     * @param write true if write should be supported else read
     * @return the lock or null if the lock could not be acquired.
     */
    private static @Nullable ServerLock tryGetReadWriteLock( Object key, boolean write )
    {
        // Null means the lock was not acquired; there is then nothing for the caller to close.
        CountedReadWriteLock lock = CountedReadWriteLock.tryReadWriteLockInstance( key, write );
        if( lock != null )
        {
            return () -> lock.unlock( write );
        }
        return null;
    }

    /**
     * Write the current application thread dump to the given stream.
     *
     * @param out the stream to write to.
     */
    public static void threadDump( @Nonnull OutputStream out ) throws IOException
    {
        threadDump( new UTF8StreamWriter( out ) );
    }

    /**
     * Write the current application thread dump to the given writer.
     *
     * @param out the writer to write to.
     */
    public static void threadDump( @Nonnull Writer out ) throws IOException
    {
        // A timestamp header, then every thread unfiltered.
        out.append( DateTimeFormatter.ISO_LOCAL_DATE_TIME.format( LocalDateTime.now() ) ).append( "\n\n" );
        threadDump( out, ( threadInfo, thread ) -> true );

        out.append( "\nLocks\n" );
        // The map monitor is held while writing, so getLock, tryLock and close on any key wait
        // until this loop is done.
        synchronized( keyedLocks )
        {
            for( Map.Entry<Object, CountedKeyLock> e : keyedLocks.entrySet() )
            {
                out.append( '\t' ).append( String.valueOf( e.getKey() ) ).append( ": " )
                    .append( String.valueOf( e.getValue() ) ).append( '\n' );
            }
        }
        CountedReadWriteLock.dumpState( out );
        VetoManager vm = VetoManager.getInstance();
        out.append( "\nVetos\n" );
        // Type and state are written on the same line.
        out.append( "\ttype: " ).append( String.valueOf( vm.getCurrentType() ) );
        VetoStatus vs = vm.getCurrentVeto();
        if( vs != null )
        {
            out.append( "\tstate: " ).append( String.valueOf( vs.getMessage() ) );
        }

        out.append( "\nParallelism: " );
        out.append( String.valueOf( ForkJoinPool.getCommonPoolParallelism() ) );

    }

    /**
     * Write the current application thread dump to the given writer.
     *
     * @param out the writer to write to.
     * @param filter to check for inserted the thread into the dump.
     * @throws IOException on io error
     */
    public static void threadDump( @Nonnull Writer out, BiFunction<ThreadInfo, Thread, Boolean> filter ) throws IOException
    {
        // Both flags are true so the infos carry locked monitors and synchronizers for
        // formatThread. dumpAllThreads covers platform threads only.
        ThreadInfo[] threadInfos = threadMXBean.dumpAllThreads( true, true );
        for( Thread t : listAllThreads() )
        {
            ThreadInfo threadInfo = null;
            for( ThreadInfo ti : threadInfos )
            {
                // Matching is by id. threadInfo stays null for threads missing from the snapshot,
                // such as virtual threads or threads started after it.
                if( t.threadId() == ti.getThreadId() )
                {
                    threadInfo = ti;
                    break;
                }
            }
            if( filter.apply( threadInfo, t ) )
            {
                out.write( formatThread( threadInfo, t ) );
            }
        }
    }

    /**
     * Format the given thread in a Java like format
     *
     * @param threadInfo the thread info or null if not available
     * @param thread the thread
     * @return the formatted text
     */
    private static String formatThread( @Nullable ThreadInfo threadInfo, Thread thread )
    {
        StringBuilder sb = new StringBuilder( "\"" + thread.getName() + "\" #" + thread.threadId() );
        sb.append( ' ' ).append( thread.getClass().getName() ).append( '@' )
            .append( Integer.toHexString( System.identityHashCode( thread ) ) );
        if( thread.isVirtual() )
        {
            sb.append( " virtual" );
        }
        if( thread.isDaemon() )
        {
            sb.append( " daemon" );
        }
        sb.append( " prio=" + thread.getPriority() );
        StackTraceElement stackTrace[];
        LockInfo lockInfo;
        MonitorInfo lockedMonitors[];
        if( threadInfo != null )
        {
            long blockedTime = threadInfo.getBlockedTime();
            // getThreadCpuTime returns nanoseconds, or -1 when unavailable.
            long cpuTimeMS = cpuTimeSupported ? threadMXBean.getThreadCpuTime( threadInfo.getThreadId() ) : -1;
            if( cpuTimeMS >= 0 )
            {
                // Converts ns to ms, e.g. 2,500,000,000 ns becomes 2500 ms.
                cpuTimeMS /= 1000000;
                sb.append( " cpu=" ).append( cpuTimeMS ).append( "ms" );
            }
            else
            {
                // Reset to 0 so an unavailable cpu time does not add -1 to elapsed.
                cpuTimeMS = 0;
            }
            long waitedTime = threadInfo.getWaitedTime();
            // Blocked and waited times are in ms and are -1 when contention monitoring is off.
            // Example: cpu 2500, blocked 300, waited 1200 gives elapsed=4.0s.
            if( blockedTime >= 0 || waitedTime >= 0 )
            {
                long time = cpuTimeMS + blockedTime + waitedTime;
                sb.append( " elapsed=" ).append( time / 1000.0 ).append( "s" );
            }
            sb.append( ' ' ).append( threadInfo.getThreadState() );
            if( threadInfo.getLockName() != null )
            {
                sb.append( " on " + threadInfo.getLockName() );
            }
            if( threadInfo.getLockOwnerName() != null )
            {
                sb.append( " owned by \"" + threadInfo.getLockOwnerName() + "\" Id=" + threadInfo.getLockOwnerId() );
            }
            if( threadInfo.isSuspended() )
            {
                sb.append( " (suspended)" );
            }
            if( threadInfo.isInNative() )
            {
                sb.append( " (in native)" );
            }
            lockInfo = threadInfo.getLockInfo();
            lockedMonitors = threadInfo.getLockedMonitors();
            stackTrace = threadInfo.getStackTrace();
        }
        else
        {
            sb.append( ' ' ).append( thread.getState() );
            lockInfo = null;
            lockedMonitors = null;
            stackTrace = thread.getStackTrace();
        }
        sb.append( '\n' );
        for( int i = 0; i < stackTrace.length; i++ )
        {
            sb.append( "\tat " + stackTrace[i].toString() );
            sb.append( '\n' );
            // The lock being waited for is printed once, under the top frame, as in a jstack dump.
            if( i == 0 && lockInfo != null )
            {
                Thread.State ts = threadInfo != null ? threadInfo.getThreadState() : thread.getState();
                switch( ts )
                {
                    case BLOCKED:
                        sb.append( "\t-  blocked on " + lockInfo );
                        sb.append( '\n' );
                        break;
                    case WAITING:
                        sb.append( "\t-  waiting on " + lockInfo );
                        sb.append( '\n' );
                        break;
                    case TIMED_WAITING:
                        sb.append( "\t-  timed waiting on " + lockInfo );
                        sb.append( '\n' );
                        break;
                    default:
                }
            }

            if( lockedMonitors != null )
            {
                for( MonitorInfo mi : lockedMonitors )
                {
                    // Each held monitor is printed under the frame that acquired it.
                    if( mi.getLockedStackDepth() == i )
                    {
                        sb.append( "\t-  locked " + mi );
                        sb.append( '\n' );
                    }
                }
            }
        }
        if( threadInfo != null )
        {
            // Ownable synchronizers such as ReentrantLock are not tied to a frame, so they are
            // listed after the stack.
            LockInfo[] locks = threadInfo.getLockedSynchronizers();
            if( locks.length > 0 )
            {
                sb.append( "\n\tNumber of locked synchronizers = " + locks.length );
                sb.append( '\n' );
                for( LockInfo li : locks )
                {
                    sb.append( "\t- " + li );
                    sb.append( '\n' );
                }
            }
        }
        sb.append( '\n' );
        return sb.toString();
    }

    /**
     * Walks up to the top group so enumerate covers every group.
     */
    private static @Nonnull ThreadGroup rootThreadGroup()
    {
        ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
        ThreadGroup parent;
        while( ( parent = rootGroup.getParent() ) != null )
        {
            rootGroup = parent;
        }
        return rootGroup;
    }

    /**
     * Collect all threads using classic API or reflection root call.
     *
     * @return the list of threads
     */
    private static Thread[] listAllThreads()
    {
        try
        {
            // Reflective walk of the JDK-internal thread container tree, which also reaches
            // virtual threads. Any failure, such as a missing or inaccessible class, falls back to
            // ThreadGroup enumeration.
            Class<?> tcClass = Class.forName( "jdk.internal.vm.ThreadContainers" );
            Class<?> tcClass2 = Class.forName( "jdk.internal.vm.ThreadContainer" );
            @Nonnull
            Object rootContainer = tcClass.getMethod( "root" ).invoke( null );

            List<Thread> list = new ArrayList<>();
            Method childrenMethod = tcClass2.getMethod( "children" );
            Method threadsMethod = tcClass2.getMethod( "threads" );
            collectThreads( list, rootContainer, childrenMethod, threadsMethod );
            return list.toArray( new Thread[list.size()] );
        }
        catch( Throwable e )
        {
            LogManager.getConfigLogger().debug( e );
            ThreadGroup rootGroup = rootThreadGroup();
            // enumerate silently drops threads beyond the array length, so a full array may be
            // truncated and is retried at double size. Example: 40 threads gives an array of 80;
            // if 80 come back, the next try uses 160. This path yields platform threads only.
            int size = threadMXBean.getThreadCount();
            Thread[] threads = null;
            int count = 0;
            do
            {
                size = size * 2;
                threads = new Thread[size];
                count = rootGroup.enumerate( threads, true );
            }
            while( count == size );
            return Arrays.copyOf( threads, count );
        }
    }

    /**
     * Depth first: a container's own threads, then each child container recursively.
     */
    private static void collectThreads( @Nonnull List<Thread> list, @Nonnull Object container, @Nonnull Method childrenMethod, @Nonnull Method threadsMethod )
        throws Exception
    {
        @SuppressWarnings( "unchecked" )
        Stream<Thread> threads = (Stream<Thread>)threadsMethod.invoke( container );
        // Each stream is consumed once through its iterator.
        for( Thread t : (Iterable<Thread>)threads::iterator )
            list.add( t );

        @SuppressWarnings( "unchecked" )
        Stream<Object> children = (Stream<Object>)childrenMethod.invoke( container );
        for( Object child : (Iterable<Object>)children::iterator )
        {
            collectThreads( list, child, childrenMethod, threadsMethod );
        }
    }

    /**
     * Check if the current thread is a gui thread
     *
     * @return true if gui thread
     */
    public static boolean isGuiThread()
    {
        // True when SessionStore holds a session or a request for this call.
        return SessionStore.getHttpSession( false ) != null || SessionStore.getHttpServletRequest() != null;
    }

    /**
     * Get a name describing the caller by reducing the returned elements of the stack trace by deep.
     *
     * @param deep of the called methods form this method (0 this, 1 the calling method)
     * @return the caller name
     */
    public static String getCallerName( int deep )
    {
        StackTraceElement[] stackTraceElement = new Throwable().getStackTrace();
        // Element 0 is this method, so deep 0 names its caller and deep 1 the caller's caller. Too
        // large a deep throws ArrayIndexOutOfBoundsException.
        StackTraceElement e = stackTraceElement[deep + 1];
        return e.getClassName() + '.' + e.getMethodName();
    }

    /**
     * Get the class of the caller from the stack trace by reducing the returned elements of the stack trace by deep.
     *
     * @param deep of the called methods form this method (0 this, 1 the calling method)
     * @return the caller class
     */
    public static Class<?> getCallerClass( int deep )
    {
        // The first frame is this method, so deep is offset as in getCallerName. Too large a deep
        // throws NoSuchElementException.
        return StackWalker.getInstance( StackWalker.Option.RETAIN_CLASS_REFERENCE ).walk( stream -> stream.skip( deep + 1 ).findFirst().get() )
            .getDeclaringClass();
    }

    /**
     * Check if this thread hold a lock from {@link #getLock(Object)} with given key.
     *
     * @param key the lock key
     * @return true if the current thread hold a lock
     */
    public static boolean hasLock( Object key )
    {
        // Going through acquireEntry finds the shared instance without blocking. The finally
        // undoes the count, so a temporary entry is removed again.
        CountedKeyLock lock = acquireEntry( key );
        try
        {
            return lock.isHeldByCurrentThread();
        }
        finally
        {
            lock.removeIfUnused();
        }
    }

    /**
     * Get the CPU time for the current thread.
     *
     * @return the CPU time in ns for the current thread if the Java VM supports it; -1 otherwise
     */
    public static long getCpuTime()
    {
        // Nanoseconds, measured from the thread's start, not from an earlier call.
        return cpuTimeSupported ? threadMXBean.getCurrentThreadCpuTime() : -1;
    }

    /**
     * Get all locks from one exclusive write block. After the locks are acquired a closeable must be used to release
     * these locks again. The list of locks should always be ordered to avoid deadlocks.
     *
     * @param keys the list of keys to lock - the list should be ordered to avoid deadlocks
     * @return the related closeable
     */
    @SuppressWarnings( "resource" )
    public static ServerLock getMultipleLocks( Collection<?> keys )
    {
        // At most 10 rounds. Each one takes every key or none.
        int tries = 10;
        Object failedOn = null;
        MAIN: while( tries > 0 )
        {
            tries--;
            final List<ServerLock> locks = new ArrayList<>();
            try
            {
                synchronized( multipleLocksMonitor )
                {
                    for( Object o : keys )
                    {
                        // Duplicate keys succeed through reentrancy and are released once each.
                        final ServerLock lock = tryLock( o );
                        if( lock != null )
                        {
                            locks.add( lock );
                        }
                        else
                        {
                            failedOn = o;
                            for( ServerLock l : locks )
                            {
                                // Everything taken in this round is released before waiting, so no
                                // key stays held while this thread sleeps.
                                l.close();
                            }
                            // wait releases the monitor for up to 500 ms, so ten failed rounds
                            // take about five seconds.
                            multipleLocksMonitor.wait( 500 );
                            continue MAIN;
                        }
                    }
                }
                // Must be closed by the thread that called this method. Keys are released in
                // acquisition order.
                return new ServerLock()
                {
                    @Override
                    public void close()
                    {
                        for( ServerLock l : locks )
                        {
                            l.close();
                        }
                    }
                };
            }
            catch( Throwable ex )
            {
                // Any failure releases the keys taken so far before it is rethrown.
                for( ServerLock l : locks )
                {
                    l.close();
                }
                throw ErrorCode.throwAny( ex );
            }
        }

        // After the last round all thread and lock states go to the log. The exception then names
        // the last key that could not be taken.
        try
        {
            // failed dump all states
            threadDump( LogManager.getLogStream() );
        }
        catch( IOException ex )
        {
            // skip exception
        }
        throw new IllegalStateException( "Cannot acquire all locks of: " + keys.toString() + " failed for: " + failedOn );
    }
}
