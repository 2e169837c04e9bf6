/*
 * Runs tasks on a cached daemon executor, each wrapped in a Work that sets its first session on
 * the thread and records itself in a map keyed by thread while it runs. A Work's session list
 * holds its own session, then an optional parent, then the sessions inherited from the starting
 * thread without duplicates. A chain of sub threads therefore keeps every ancestor session.
 * getParentSessionsForCurrentThread reads that map to build the inherited list for new sub
 * threads. getStackTraces reads it to find threads whose own session matches.
 */
package com.inet.thread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Pool of threads that runs each task with a {@link RunnableSession} set on its thread. A sub thread also knows the
 * sessions of the threads it was started from, so that work started in a job can be found as part of that job.
 */
public class ThreadPool {

    /**
     * The shared pool.
     */
    public static final ThreadPool DEFAULT = new ThreadPool( "ThreadPool-" );

    private final ExecutorService executor;

    /** The works that run at the moment, by their thread. */
    private final Map<Thread, Work<?>> running = new ConcurrentHashMap<>();

    /**
     * Create a pool.
     *
     * @param name prefix of the thread names
     */
    private ThreadPool( String name ) {
        // A cached pool creates threads on demand and reuses idle ones; the daemon threads are
        // named with the prefix and a counter starting at 1, e.g. "ThreadPool-1", and do not keep
        // the JVM alive.
        executor = Executors.newCachedThreadPool( Thread.ofPlatform().daemon().name( name, 1 ).factory() );
    }

    /**
     * Start a task as main thread of a session, that is without the sessions of the current thread as parents.
     *
     * @param task the task
     * @param session the session to set on the thread
     * @param parent an additional parent session or null
     * @param <T> the result type
     * @return the started work
     */
    public <T> @Nonnull Work<T> startMainThread( @Nonnull Callable<T> task, @Nonnull RunnableSession session, @Nullable RunnableSession parent ) {
        // Passing an empty inherited list means the calling thread's sessions do not become
        // parents.
        return start( task, session, parent, Collections.emptyList() );
    }

    /**
     * Start a task as sub thread of the current thread.
     *
     * @param task the task
     * @param session the session to set on the thread
     * @param parent the parent session or null
     * @param <T> the result type
     * @return the started work
     */
    public <T> @Nonnull Work<T> startSubThread( @Nonnull Callable<T> task, @Nonnull RunnableSession session, @Nullable RunnableSession parent ) {
        return start( task, session, parent, getParentSessionsForCurrentThread() );
    }

    /**
     * Start a task as sub thread of the current thread.
     *
     * @param task the task
     * @param session the session to set on the thread
     * @return the started work
     */
    public @Nonnull Work<Object> startSubThread( @Nonnull Runnable task, @Nonnull RunnableSession session ) {
        // Executors.callable wraps the Runnable so the Work's result is null.
        return startSubThread( Executors.callable( task ), session, null );
    }

    private <T> Work<T> start( Callable<T> task, RunnableSession session, RunnableSession parent, List<RunnableSession> inherited ) {
        // Builds the list in the order session, parent, inherited, skipping entries already
        // present by equals: session A, no parent and inherited [B, A, C] give [A, B, C].
        List<RunnableSession> sessions = new ArrayList<>();
        sessions.add( session );
        if( parent != null ) {
            sessions.add( parent );
        }
        for( RunnableSession s : inherited ) {
            if( !sessions.contains( s ) ) {
                sessions.add( s );
            }
        }
        Work<T> work = new Work<>( task, sessions );
        // Returns at once; the task may start later, and the returned Work is the handle to its
        // result or cancellation.
        executor.execute( work );
        return work;
    }

    /**
     * Get the session of the current thread and the sessions of the threads it was started from.
     *
     * @return the sessions, the own first; empty if the thread was not started by this pool and has no session
     */
    public @Nonnull List<RunnableSession> getParentSessionsForCurrentThread() {
        Work<?> work = running.get( Thread.currentThread() );
        if( work != null ) {
            // Returns the Work's own unmodifiable list, whose first element is the thread's own
            // session.
            return work.sessions;
        }
        // Threads outside the pool fall back to the session that SessionLocator reports, if any.
        if( SessionLocator.exists() ) {
            return Collections.singletonList( SessionLocator.getCurrent() );
        }
        return Collections.emptyList();
    }

    /**
     * Get the stack traces of the threads of this pool that run with the given session.
     *
     * @param session the session
     * @return the snapshots
     */
    public @Nonnull List<ThreadSnapshot> getStackTraces( RunnableSession session ) {
        List<ThreadSnapshot> list = new ArrayList<>();
        for( Map.Entry<Thread, Work<?>> entry : running.entrySet() ) {
            // Matches only the first session, by identity, so threads that carry the session only
            // as a parent are not listed.
            if( entry.getValue().sessions.get( 0 ) == session ) {
                Thread thread = entry.getKey();
                list.add( new ThreadSnapshot( thread.getName(), thread.getStackTrace() ) );
            }
        }
        return list;
    }

    /**
     * A task running in the pool.
     *
     * @param <T> the result type
     */
    public class Work<T> extends FutureTask<T> {

        private final List<RunnableSession> sessions;

        private Work( Callable<T> task, List<RunnableSession> sessions ) {
            super( task );
            // The wrapped list is a local copy built in start, so the view handed out by
            // getParentSessionsForCurrentThread cannot change.
            this.sessions = Collections.unmodifiableList( sessions );
        }

        @Override
        public void run() {
            Thread thread = Thread.currentThread();
            String name = thread.getName();
            // Registered before the session is set and removed only after it is reset in finally,
            // so the map covers the whole run even if the task throws.
            running.put( thread, this );
            RunnableSession session = sessions.get( 0 );
            session.setThreadLocal();
            try {
                super.run();
            } finally {
                session.resetThreadLocal();
                running.remove( thread );
                // Restores the name because threads are reused, so a rename done inside one task
                // does not carry over to the next.
                thread.setName( name );
            }
        }

        /**
         * Cancel the work and interrupt its thread.
         *
         * @return false if the work could not be cancelled, typically because it has already completed
         */
        public boolean cancel() {
            // Passing true interrupts the running thread as well as marking the future cancelled.
            return cancel( true );
        }
    }
}
