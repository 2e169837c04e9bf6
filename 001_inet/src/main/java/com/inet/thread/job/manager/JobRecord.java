package com.inet.thread.job.manager;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.EventDispatcher;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionFuture;
import com.inet.thread.ThreadPool;
import com.inet.thread.job.Job;
import com.inet.thread.job.JobDoneListener;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.TerminatedBy;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-job state record: lifecycle state, timing, owner, parent and child links, and the future
 * handed to callers. Each transition sets the state before queuing its notifications, so the
 * dispatched events carry the state from that call.
 */
public class JobRecord<RT, JT extends Job<RT>> {

    /**
     * Shared by every record; future completion, state notifications and done listeners are all
     * routed through it.
     */
    private static final EventDispatcher dispatcher = new EventDispatcher();

    /**
     * Why did this work stop.
     */
    public enum RunOutcome {
        /**
         * The function was run and ended with a return value.
         */
        RETURNED,
        /**
         * The finished state was reached before we been able to call the function.
         */
        ALREADY_FINISHED,
        /**
         * The function was run and ended with a exception.
         */
        THREW,
        /**
         * The Work has not yet finished.
         */
        RUNNING,
        /**
         * The job started to pause the job, but the job has or is ending.
         */
        TERMINATED_BY_PAUSING
    }

    /**
     * The java job
     */
    @Nonnull
    private final JT job;

    /**
     * The oid of the job
     */
    private final String id;

    /**
     * The relative weight of the job 0-1000
     */
    private int weight;

    /**
     * The current state
     */
    private ManageableJobState state = ManageableJobState.READY;

    /**
     * Time when the job was added.
     */
    private final long createdTime;

    /**
     * Time when the job was started. -1 means that this was not yet set
     */
    private long startTime = -1;

    /**
     * The oid of the user who created the job
     */
    private GUID userId;

    /**
     * The hostname of the client which created the job
     */
    private final String clientAddress;

    /**
     * The result of the start work
     */
    private RunOutcome startResult = null;

    /**
     * The result of the pause work
     */
    private RunOutcome pauseResult = null;

    /**
     * The result of the run work
     */
    private RT result;

    /**
     * The _stateIndex when it was last time sent to the client. Negative means that no state was send at all.
     */
    private int stateIndex = -1;

    /**
     * how was the job last time terminated
     */
    private TerminatedBy terminatedBy;

    /**
     * Listeners which get informed when the job is done
     */
    static final List<JobDoneListener> jobDoneListeners = new CopyOnWriteArrayList<>();

    /**
     * The parent of the job.
     */
    private JobRecord<?, ?> parent;

    /**
     * The future used consumed for the job. Result or exception chained to this in the same moment when the job is
     * completed.
     */
    @Nonnull
    private JobFuture wrapper;

    /**
     * The internal future used for exceptionally and completion. Those are only called after the wrapper future is
     * completed. The chaining need to be handled carefully
     */
    private CompletionHandler<RT> futureHandler;

    /**
     * While non-empty, getWeight and estimatedMemory report a tenth of the job's own value.
     */
    private List<JobRecord<?, ?>> children = new ArrayList<>();

    /**
     * These three works are kept only so hardKill can cancel them; each stays null until queue,
     * beginPausing or beginTerminating stores it.
     */
    private ThreadPool.Work<RT> mainWork;

    private ThreadPool.Work<Object> terminateWork;

    private ThreadPool.Work<Object> pauseWork;


    /**
     * Create the state record for a job.
     *
     * @param job    the java job
     * @param weight the relative weight, a value between 0 and 1000
     */
    JobRecord(@Nonnull JT job, int weight) {
        this.job = job;
        setWeight(weight);
        createdTime = System.currentTimeMillis();
        id = GUID.generateNew().toString();
        // All completion goes through this wrapper: target carries the value to callers, and
        // completion feeds the futureHandler.
        wrapper = new JobFuture(new SessionFuture<>(job::getSession));
        // setFutureHandler must be called before the wrapper is completed or cancelled, because
        // this callback calls futureHandler without a check.
        wrapper.completion.whenComplete((val, ex) -> futureHandler.complete(val, ex));
        RunnableSession session = job.getSession();
        // For other session types userId stays null, and finish then completes the future without
        // a user scope.
        if (session instanceof BaseRunnableSession) {
            userId = UserManager.getInstance().getCurrentUserAccountID((BaseRunnableSession)session);
        }
        clientAddress = job.clientAddress();
        // queue relies on JobStore.get(job) finding the entry added here.
        JobStore.add(job);
    }

    public void setFutureHandler(final CompletionHandler<RT> completionHandler) {
        futureHandler = completionHandler;
    }

    /**
     * Get the unique job id.
     *
     * @return the id, never used twice.
     */
    public String getId() {
        return id;
    }

    /**
     * Time when the job was registered.
     *
     * @return the time of creation.
     */
    public long getCreatedTime() {
        return createdTime;
    }

    /**
     * When was this job started.
     *
     * @return empty if the job was not yet started. The time, when the job was started was queued for running.
     */
    public Optional<Long> getStartTime() {
        // -1 is the marker for "not started"; only markStarted overwrites it.
        return startTime == -1 ? Optional.empty() : Optional.of(startTime);
    }

    /**
     * Set the start time of the job.
     */
    private void markStarted() {
        // Overwritten on every start, so finish measures from the latest start.
        startTime = System.currentTimeMillis();
    }

    /**
     * Returns the relative weight of the job
     *
     * @return the weight
     */
    public int getWeight() {
        // 10 is our estimated for every added job
        return children.size() > 0 ? weight / 10 : weight;
    }

    /**
     * Set the weight of the job.
     *
     * @param weight a value between 0 an 1000
     */
    public void setWeight(int weight) {
        // The accepted range is 0 to 1000 inclusive; a rejected value leaves the stored weight
        // unchanged. Once children exist getWeight divides by 10, so 1000 reports as 100.
        if (weight < 0) {
            throw new IllegalArgumentException("weight must not be negative");
        }
        if (weight > 1000) {
            throw new IllegalArgumentException("weight must not be greater than 1000");
        }
        this.weight = weight;
    }

    public void setTerminatedBy(TerminatedBy terminatedBy) {
        this.terminatedBy = terminatedBy;
    }

    /**
     * @return how was this job last time terminated
     */
    public TerminatedBy getTerminatedBy() {
        return terminatedBy;
    }

    /**
     * Get the current state.
     *
     * @return the state.
     */
    public @Nonnull ManageableJobState getState() {
        return state;
    }

    /**
     * A null argument returns false.
     */
    public boolean isState(ManageableJobState state) {
        return this.state.equals(state);
    }

    /**
     * The job object.
     *
     * @return not null
     */
    public @Nonnull JT getJob() {
        return job;
    }

    public void start() {
        // Order is state, start time, then startResult; the notification captures STARTED.
        setState(ManageableJobState.STARTED);
        markStarted();
        startResult = RunOutcome.RUNNING;
        notifyStateChanged(-1);

        // The duration is the queue wait: created at 10000 ms and started at 10250 ms fires 250.
        JobEvent.JobStart.log(this, System.currentTimeMillis() - this.createdTime);
    }

    public void queue(final ThreadPool.Work<RT> work) {
        this.mainWork = work;
        // Progress is reset to 0 before the state becomes STARTING.
        JobStore.get(job).getJobProgressUpdater().updateProgress(0);
        setState(ManageableJobState.STARTING);
        notifyStateChanged(-1);

        JobEvent.JobQueued.log(this);
    }

    public void fail(final Throwable error) {
        setState(ManageableJobState.FAILED);

        // Completing through the dispatcher also feeds the futureHandler; fireJobDone passes the
        // error on so listeners see why the job failed.
        dispatcher.dispatchEvent(() -> wrapper.completeExceptionally(error));

        notifyStateChanged(-1);
        fireJobDone(error);

        JobEvent.JobFailed.log(this, StringFunctions.getUserFriendlyErrorMessage(error));
    }

    public void pause() {
        setState(ManageableJobState.PAUSED);
        // Both results are cleared, so a later start or pause does not see a stale outcome.
        startResult = null;
        pauseResult = null;
        // The current stateIndex is passed instead of -1, so the pause keeps the index reported to
        // the job.
        notifyStateChanged(stateIndex);

        JobEvent.JobPaused.log(this);
    }

    public void beginPausing(final ThreadPool.Work<Object> work) {
        this.pauseWork = work;
        setState(ManageableJobState.PAUSING);
        pauseResult = RunOutcome.RUNNING;
        notifyStateChanged(-1);
    }

    private void setState(final ManageableJobState state) {
        this.state = state;
    }

    /**
     * Get the future result of this job. If the job was constructed with an internal Work object this object is the
     * result of the Work.
     *
     * @return the future, never null
     */
    public @Nonnull CompletableFuture<RT> getFuture() {
        return wrapper;
    }

    public void finish(final RT result) {

        setState(ManageableJobState.FINISHED);

        // If a user is known, the completion runs inside that user's account scope, so code
        // triggered synchronously by the completion runs under it.
        dispatcher.dispatchEvent(() -> {
            if (userId != null) {
                try (UserAccountScope userScope = UserAccountScope.create(userId)) {
                    wrapper.complete(result);
                }
            } else {
                wrapper.complete(result);
            }
        });

        notifyStateChanged(-1);
        fireDone();

        // The duration is measured from the latest start: started at 5000 ms and finished at 8000
        // ms fires 3000.
        JobEvent.JobFinished.log(this, System.currentTimeMillis() - this.startTime);
    }

    public void terminate() {
        setState(ManageableJobState.TERMINATED);
        // Only target is cancelled; completion stays open, so the futureHandler is not invoked on
        // termination.
        dispatcher.dispatchEvent(() -> {
            wrapper.target.cancel(false); // do not call functions chained to the wrapper future
        });
        notifyStateChanged(-1);
        fireDone();
    }

    /**
     * Stores the work for hardKill; unlike beginPausing, it sets no result field.
     */
    public void beginTerminating(final ThreadPool.Work<Object> terminateWork) {
        this.terminateWork = terminateWork;
        setState(ManageableJobState.TERMINATING);
        notifyStateChanged(-1);
    }

    /**
     * Estimates the memory the job requires.
     *
     * @return the amount of needed memory in mb
     */
    public int estimatedMemory() {
        // With children the estimate is divided by 10 using integer division, so 512 MB becomes 51
        // and 5 MB becomes 0.
        int estimatedMemory = job.estimatedMemory();
        // 10 is our estimated for every added job
        return children.size() > 0 ? estimatedMemory / 10 : estimatedMemory;
    }

    /**
     * Get the id of the user, who started the job
     *
     * @return the id of a User
     */
    public GUID getUserId() {
        return userId;
    }

    /**
     * Get the hostname of the client which creates the job
     *
     * @return hostname
     */
    public String getClientAddress() {
        return clientAddress;
    }

    /**
     * Null until start, and null again after pause clears it.
     */
    public RunOutcome getStartResult() {
        return startResult;
    }

    public RunOutcome getPauseResult() {
        return pauseResult;
    }

    /**
     * Only RETURNED, THREW, TERMINATED_BY_PAUSING or null are accepted.
     */
    public void setStartResult(RunOutcome startResult) {
        if (startResult == RunOutcome.ALREADY_FINISHED) {
            throw new IllegalArgumentException(("Call cannot end with ALREADY_FINISHED"));
        }
        if (startResult == RunOutcome.RUNNING) {
            throw new IllegalArgumentException("RUNNING is not finished");
        }
        this.startResult = startResult;
    }

    /**
     * Only RETURNED, THREW, ALREADY_FINISHED or null are accepted.
     */
    public void setPauseResult(RunOutcome result) {
        if (result == RunOutcome.TERMINATED_BY_PAUSING) {
            throw new IllegalArgumentException(("Pause cannot end with TERMINATED_BY_PAUSE"));
        }
        if (result == RunOutcome.RUNNING) {
            throw new IllegalArgumentException("RUNNING is not finished");
        }
        this.pauseResult = result;
    }


    /**
     * Get the result of a finished state.
     *
     * @return null if the job was not yet done or it did not return something
     */
    public RT getResult() {
        return result;
    }

    /**
     * Set the result of the job.
     *
     * @param result the result of the job.
     */
    public void setResult(final @Nullable RT result) {
        // Stored apart from the future; finish does not write this field.
        this.result = result;
    }

    /**
     * Update the state index and notify the job if it has changed.
     *
     * @param index the new index
     */
    public void setStateIndex(final int index) {
        // Notifies only on a change; the job receives index + 1, so a stored -1 is reported as 0.
        if (index != stateIndex) {
            notifyStateChanged(index);
        }
    }

    /**
     * Every transition except pause passes -1, which resets stateIndex.
     */
    private void notifyStateChanged(final int index) {
        stateIndex = index;
        // Copied into a local so the queued event reports this call's state, not a later one.
        final ManageableJobState state = this.state;
        dispatcher.dispatchEvent(() -> {
            // Exceptions from the job are logged and not rethrown into the dispatcher.
            try {
                if (JobManager.LOGGER.isDebug()) {
                    JobManager.LOGGER.debug(String.format("State for %s is %s (%d)", job.name(), state.toString(), index + 1));
                }
                job.jobStateChanged(state, index + 1);
            } catch (Throwable e) {
                JobManager.LOGGER.error("Job StatusChangeListener threw exception:");
                JobManager.LOGGER.error(e);
            }
        });
    }

    /**
     * Inform all job done listeners that this job is completed.
     */
    private void fireDone() {
        fireJobDone(null);
    }

    private void fireJobDone(final Throwable error) {
        // The info is built on the calling thread before the event is queued.
        final JobInfo info = JobInfo.from(this, error);
        dispatcher.dispatchEvent(() -> {
            // The copy-on-write list lets listeners be added or removed during this loop.
            for (JobDoneListener listener : jobDoneListeners) {
                try {
                    // A throwing listener is logged, and the remaining listeners still run.
                    listener.jobDone(info);
                } catch (Throwable t) {
                    JobManager.LOGGER.error("JobDoneListener threw exception:");
                    JobManager.LOGGER.error(t);
                }
            }
        });
    }

    public JobRecord<?, ?> getParent() {
        return parent;
    }

    /**
     * setParent and addChild call each other: addChild calls setParent again, which then sees the
     * same parent and stops the recursion. Setting the same parent twice never adds a duplicate
     * child.
     */
    public void setParent(@Nonnull final JobRecord<?, ?> parent) {
        boolean inform = parent != this.parent;
        this.parent = parent;
        if (inform) {
            parent.addChild(this);
        }
    }

    /**
     * The contains check keeps children free of duplicates; removeChild does not clear the child's
     * parent.
     */
    private synchronized void addChild(@Nonnull final JobRecord<?, ?> record) {
        if (!children.contains(record)) {
            children.add(record);
        }
        record.setParent(this);
    }

    public synchronized void removeChild(@Nonnull final JobRecord<?, ?> record) {
        children.remove(record);
    }

    /**
     * Returns a copy, so callers can iterate without holding this record's lock.
     */
    public synchronized @Nonnull List<JobRecord<?, ?>> getChildren() {
        return new ArrayList<>(children);
    }

    /**
     * Tries to cancel each stored work; a failed cancel is only logged, and the remaining works
     * are still tried.
     */
    public void hardKill() {
        // If the mainWork is NULL there is also no Thread (what to kill)
        if(mainWork != null && !mainWork.cancel()) {
            JobManager.LOGGER.warn("[Hard Kill] Cannot stop Main-Thread of " + getJob().name());
        }
        if(pauseWork != null && !pauseWork.cancel()) {
            JobManager.LOGGER.warn("[Hard Kill] Cannot stop Pause-Thread of " + getJob().name());
        }
        if(terminateWork != null && !terminateWork.cancel()) {
            JobManager.LOGGER.warn("[Hard Kill] Cannot stop Terminate-Thread of " + getJob().name());
        }
    }
    /**
     * Delegating future: reads and chained stages go to target, which is what callers observe;
     * complete and completeExceptionally also feed completion, whose callback runs the
     * futureHandler.
     */
    private class JobFuture extends CompletableFuture<RT> {

        /**
         * Replaced in the constructor by the session future.
         */
        private CompletableFuture<RT> target = new CompletableFuture<>();

        private CompletableFuture<RT> completion = new CompletableFuture<>();

        private JobFuture(CompletableFuture<RT> work) {
            this.target = work;
        }

        public boolean isDone() {
            return target.isDone();
        }

        public RT get() throws InterruptedException, ExecutionException {
            return target.get();
        }

        public RT get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
            return target.get(timeout, unit);
        }

        public RT join() {
            return target.join();
        }

        public RT getNow(RT valueIfAbsent) {
            return target.getNow(valueIfAbsent);
        }

        /**
         * completion is completed first, so its callback runs the futureHandler on this thread
         * before target triggers its dependents.
         */
        public boolean complete(RT value) {
            completion.complete(value);
            return target.complete(value);
        }

        public boolean completeExceptionally(Throwable ex) {
            completion.completeExceptionally(ex);
            return target.completeExceptionally(ex);
        }

        public <U> CompletableFuture<U> thenApply(Function<? super RT, ? extends U> fn) {
            return target.thenApply(fn);
        }

        public <U> CompletableFuture<U> thenApplyAsync(Function<? super RT, ? extends U> fn) {
            return target.thenApplyAsync(fn);
        }

        public <U> CompletableFuture<U> thenApplyAsync(Function<? super RT, ? extends U> fn, Executor executor) {
            return target.thenApplyAsync(fn, executor);
        }

        public CompletableFuture<Void> thenAccept(Consumer<? super RT> action) {
            return target.thenAccept(action);
        }

        public CompletableFuture<Void> thenAcceptAsync(Consumer<? super RT> action) {
            return target.thenAcceptAsync(action);
        }

        public CompletableFuture<Void> thenAcceptAsync(Consumer<? super RT> action, Executor executor) {
            return target.thenAcceptAsync(action, executor);
        }

        public CompletableFuture<Void> thenRun(Runnable action) {
            return target.thenRun(action);
        }

        public CompletableFuture<Void> thenRunAsync(Runnable action) {
            return target.thenRunAsync(action);
        }

        public CompletableFuture<Void> thenRunAsync(Runnable action, Executor executor) {
            return target.thenRunAsync(action, executor);
        }

        public <U, V> CompletableFuture<V> thenCombine(CompletionStage<? extends U> other, BiFunction<? super RT, ? super U, ? extends V> fn) {
            return target.thenCombine(other, fn);
        }

        public <U, V> CompletableFuture<V> thenCombineAsync(CompletionStage<? extends U> other, BiFunction<? super RT, ? super U, ? extends V> fn) {
            return target.thenCombineAsync(other, fn);
        }

        public <U, V> CompletableFuture<V> thenCombineAsync(CompletionStage<? extends U> other, BiFunction<? super RT, ? super U, ? extends V> fn, Executor executor) {
            return target.thenCombineAsync(other, fn, executor);
        }

        public <U> CompletableFuture<Void> thenAcceptBoth(CompletionStage<? extends U> other, BiConsumer<? super RT, ? super U> action) {
            return target.thenAcceptBoth(other, action);
        }

        public <U> CompletableFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other, BiConsumer<? super RT, ? super U> action) {
            return target.thenAcceptBothAsync(other, action);
        }

        public <U> CompletableFuture<Void> thenAcceptBothAsync(CompletionStage<? extends U> other, BiConsumer<? super RT, ? super U> action, Executor executor) {
            return target.thenAcceptBothAsync(other, action, executor);
        }

        public CompletableFuture<Void> runAfterBoth(CompletionStage<?> other, Runnable action) {
            return target.runAfterBoth(other, action);
        }

        public CompletableFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action) {
            return target.runAfterBothAsync(other, action);
        }

        public CompletableFuture<Void> runAfterBothAsync(CompletionStage<?> other, Runnable action, Executor executor) {
            return target.runAfterBothAsync(other, action, executor);
        }

        public <U> CompletableFuture<U> applyToEither(CompletionStage<? extends RT> other, Function<? super RT, U> fn) {
            return target.applyToEither(other, fn);
        }

        public <U> CompletableFuture<U> applyToEitherAsync(CompletionStage<? extends RT> other, Function<? super RT, U> fn) {
            return target.applyToEitherAsync(other, fn);
        }

        public <U> CompletableFuture<U> applyToEitherAsync(CompletionStage<? extends RT> other, Function<? super RT, U> fn, Executor executor) {
            return target.applyToEitherAsync(other, fn, executor);
        }

        public CompletableFuture<Void> acceptEither(CompletionStage<? extends RT> other, Consumer<? super RT> action) {
            return target.acceptEither(other, action);
        }

        public CompletableFuture<Void> acceptEitherAsync(CompletionStage<? extends RT> other, Consumer<? super RT> action) {
            return target.acceptEitherAsync(other, action);
        }

        public CompletableFuture<Void> acceptEitherAsync(CompletionStage<? extends RT> other, Consumer<? super RT> action, Executor executor) {
            return target.acceptEitherAsync(other, action, executor);
        }

        public CompletableFuture<Void> runAfterEither(CompletionStage<?> other, Runnable action) {
            return target.runAfterEither(other, action);
        }

        public CompletableFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action) {
            return target.runAfterEitherAsync(other, action);
        }

        public CompletableFuture<Void> runAfterEitherAsync(CompletionStage<?> other, Runnable action, Executor executor) {
            return target.runAfterEitherAsync(other, action, executor);
        }

        public <U> CompletableFuture<U> thenCompose(Function<? super RT, ? extends CompletionStage<U>> fn) {
            return target.thenCompose(fn);
        }

        public <U> CompletableFuture<U> thenComposeAsync(Function<? super RT, ? extends CompletionStage<U>> fn) {
            return target.thenComposeAsync(fn);
        }

        public <U> CompletableFuture<U> thenComposeAsync(Function<? super RT, ? extends CompletionStage<U>> fn, Executor executor) {
            return target.thenComposeAsync(fn, executor);
        }

        public CompletableFuture<RT> whenComplete(BiConsumer<? super RT, ? super Throwable> action) {
            return target.whenComplete(action);
        }

        public CompletableFuture<RT> whenCompleteAsync(BiConsumer<? super RT, ? super Throwable> action) {
            return target.whenCompleteAsync(action);
        }

        public CompletableFuture<RT> whenCompleteAsync(BiConsumer<? super RT, ? super Throwable> action, Executor executor) {
            return target.whenCompleteAsync(action, executor);
        }

        public <U> CompletableFuture<U> handle(BiFunction<? super RT, Throwable, ? extends U> fn) {
            return target.handle(fn);
        }

        public <U> CompletableFuture<U> handleAsync(BiFunction<? super RT, Throwable, ? extends U> fn) {
            return target.handleAsync(fn);
        }

        public <U> CompletableFuture<U> handleAsync(BiFunction<? super RT, Throwable, ? extends U> fn, Executor executor) {
            return target.handleAsync(fn, executor);
        }

        public CompletableFuture<RT> toCompletableFuture() {
            return target.toCompletableFuture();
        }

        public CompletableFuture<RT> exceptionally(Function<Throwable, ? extends RT> fn) {
            return target.exceptionally(fn);
        }

        /**
         * Cancels only completion, so the futureHandler gets a CancellationException while target
         * and its stages stay as they are; always returns true.
         */
        public boolean cancel(boolean mayInterruptIfRunning) {
            wrapper.completion.cancel(true);
            return true;
        }

        public boolean isCancelled() {
            return target.isCancelled();
        }

        public boolean isCompletedExceptionally() {
            return target.isCompletedExceptionally();
        }

        /**
         * The obtrude methods act on target alone, so the futureHandler is not notified.
         */
        public void obtrudeValue(RT value) {
            target.obtrudeValue(value);
        }

        public void obtrudeException(Throwable ex) {
            target.obtrudeException(ex);
        }

        @Override
        public int getNumberOfDependents() {
            return target.getNumberOfDependents();
        }

        @Override
        public String toString() {
            return "Wrapper of :" + target.toString();
        }

    }
}
