package com.inet.thread.job.manager;

/**
 * Handles completion or failure of an asynchronous operation.
 *
 * @param <RT> the result type of the operation
 */
public interface CompletionHandler<RT> {

    /**
     * Invoked when a task completed or failed.
     *
     * @param result the result of the operation
     * @param error possible error
     */
    void complete( RT result, Throwable error );

}
