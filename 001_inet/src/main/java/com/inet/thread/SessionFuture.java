/*
 * Makes asynchronous stages that have no explicit executor run as sub threads of
 * ThreadPool.DEFAULT. Every derived stage is created as a SessionFuture with the same supplier, so
 * the session handling carries along the whole chain.
 */
package com.inet.thread;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

/**
 * A future whose asynchronous stages run in the pool with the session of its supplier.
 *
 * @param <T> the result type
 */
public class SessionFuture<T> extends CompletableFuture<T> {

    private final Supplier<RunnableSession> sessionSupplier;

    /**
     * Create a future.
     *
     * @param sessionSupplier supplies the session for asynchronous stages
     */
    public SessionFuture( Supplier<RunnableSession> sessionSupplier ) {
        this.sessionSupplier = sessionSupplier;
    }

    @Override
    public Executor defaultExecutor() {
        // The supplier is called once for each submitted command, so each stage gets the session
        // it returns at submission time.
        return command -> ThreadPool.DEFAULT.startSubThread( command, sessionSupplier.get() );
    }

    @Override
    public <U> CompletableFuture<U> newIncompleteFuture() {
        return new SessionFuture<>( sessionSupplier );
    }
}
