package com.inet.thread;

/**
 * Interface to define a session to be used in a {@link java.lang.Runnable}.
 *
 * <p>
 * A {@link java.lang.Runnable} starts in most cases by a thread pool and so the creating thread of it does have other
 * values to be set in the various thread locals. To prevent unpredictable errors caused by user property settings in a
 * thread the state of this runnable session must be set on the running thread.
 * </p>
 *
 */
public interface RunnableSession {

    /**
     * Set the current state for this RunnableSession to the current thread.
     */
    void setThreadLocal();

    /**
     * Reset the thread properties to the state before {@link #setThreadLocal()} was called. To avoid that a thread is
     * not reset the code for the runnable should be in a try finally to be sure that this call is done.
     */
    void resetThreadLocal();

    /**
     * Add CPU time to the total consumed CPU time.
     *
     * @param addedTime the CPU time used by a runnable
     */
    default void addCpuTime(long addedTime) {
    }

    /**
     * The consumed cpu time on this thread (or sub-threads) current session.
     *
     * @return the consumed CPU time
     */
    default long getConsumedCpuTime() {
        // By default CPU time is not tracked: addCpuTime ignores its input and this method stays
        // at 0.
        return 0;
    }

}
