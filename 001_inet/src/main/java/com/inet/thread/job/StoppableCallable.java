package com.inet.thread.job;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * A specialized callable for jobs that allows to stop executing job before they are finished.
 * <p>
 * Subclasses are not allowed to implement {@link #call()} by themselves but implement {@link #call0()}.
 * </p>
 *
 * @param <RT> The result type returned by the {@link Callable#call()} method.
 */
public abstract class StoppableCallable<RT> implements Serializable, Callable<RT> {

    private CallableState state = CallableState.NOT_STARTED;

    /**
     * The states of a {@link StoppableCallable}.
     */
    public static enum CallableState {
        /**
         * The job is running and can change the state to {@link #STOPPING}, {@link #STOPPED} or {@link #FINISHED}
         */
        RUNNING,
        /**
         * the job was stopped, but did not notify service that it is done. (Is waiting to leave {@link #stop()})
         */
        STOPPING,
        /**
         * the job was stopped. The state can transition to {@link #NOT_STARTED} with {@link #stopJobDone()}
         */
        STOPPED,
        /**
         * The job was finished. The state can transition to {@link #NOT_STARTED} with {@link #stopJobDone()}
         */
        FINISHED,
        /**
         * The state before the first call of {@link #call()}
         */
        NOT_STARTED;
    }

    private synchronized void signalWaiters() {
        notifyAll();
    }

    /**
     * Called at beginning of call method. Throw exception if started twice or if is stopped.
     * 
     * @throws TerminatedByPausing if the callable was stopped
     */
    private synchronized void start() throws TerminatedByPausing {
        // Only NOT_STARTED may run. STOPPED, set by stop() before any call, ends the call with
        // TerminatedByPausing so call0() never runs. Every other state means a concurrent or
        // repeated call() without stopJobDone().
        switch( state ) {
            case RUNNING:
            case STOPPING:
            case FINISHED:
                throw new IllegalStateException( "State is " + state );
            case STOPPED:
                throw new TerminatedByPausing();
            case NOT_STARTED:
                state = CallableState.RUNNING;
                break;
        }
    }

    /**
     * Stop the job by calling {@link #sendStopSignal()} and waiting for the job to finish. If it finishes before that,
     * nothing happens.
     * 
     * @return The state the job now is in
     * @throws InterruptedException if interrupted while waiting
     */
    public synchronized CallableState stop() throws InterruptedException {
        switch( state ) {
            case RUNNING:
                state = CallableState.STOPPING;
                sendStopSignal();
                // falls through to wait for the job
            case STOPPING:
                // wait() releases the monitor, so the running thread can enter markStopped() or
                // finish() and notify this caller.
                wait();
                break;
            // Falls through to default. A later call() then sees STOPPED and throws without
            // running call0().
            case NOT_STARTED:
                // If we didn't even start the job we can skip it completely
                state = CallableState.STOPPED;
            default:
                // Nothing to do
                break;
        }
        return state;
    }

    /**
     * Notify whatever is running the call method that it needs to stop running.
     */
    protected void sendStopSignal() {
    }

    @Override
    public final RT call() throws Exception {
        // start() is outside the try, so a rejected start neither runs finish() nor changes the
        // state.
        start();
        try {
            return call0();
        } catch( TerminatedByPausing e ) {
            // After markStopped() the state is STOPPED. finish() in the finally has no case for
            // STOPPED and leaves it unchanged.
            markStopped();
            throw e;
        } finally {
            finish();
        }
    }

    /**
     * The actual work of this callable, called by {@link #call()}.
     *
     * @return the result of this job
     * @throws Exception in case of problems
     */
    protected abstract RT call0() throws Exception;

    private synchronized void markStopped() {
        switch( state ) {
            case RUNNING:
            case STOPPING:
                // Notifying before the assignment is harmless: waiters can resume only after this
                // synchronized method returns, and by then they see STOPPED.
                signalWaiters();
                state = CallableState.STOPPED;
                break;
            case FINISHED:
            case NOT_STARTED:
                throw new IllegalStateException( "State is " + state );
        }
    }

    private synchronized void finish() {
        switch( state ) {
            case RUNNING:
            case STOPPING:
                // A normal return or any other exception ends as FINISHED, even if a stop was
                // requested.
                state = CallableState.FINISHED;
                signalWaiters();
                break;
            case FINISHED:
            case NOT_STARTED:
                throw new IllegalStateException( "State is " + state );
        }
    }

    /**
     * @return True if the job is requested to stop execution.
     */
    protected final synchronized boolean stopRequested() {
        // call0() implementations poll this to end early after stop().
        return state == CallableState.STOPPING;
    }

    /**
     * Resets to NOT_STARTED so call() can run again.
     */
    public synchronized void stopJobDone() {
        if( state == CallableState.STOPPED || state == CallableState.FINISHED ) {
            state = CallableState.NOT_STARTED;
        } else {
            throw new IllegalStateException( "You can only signal a 'Pausing Done' if was stopped or finished, but the state is " + state );
        }
    }

    protected CallableState getCallableState(){
        return state;
    }
}
