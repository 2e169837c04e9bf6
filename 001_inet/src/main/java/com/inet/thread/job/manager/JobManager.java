package com.inet.thread.job.manager;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.ErrorCodeObject;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.NamedTask;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.thread.ThreadPool;
import com.inet.thread.job.AlreadyFinishedException;
import com.inet.thread.job.Job;
import com.inet.thread.job.JobDoneListener;
import com.inet.thread.job.JobInfo;
import com.inet.thread.job.ManageableJobState;
import com.inet.thread.job.PausableJob;
import com.inet.thread.job.TerminatedBy;
import com.inet.thread.job.TerminatedByPausing;
import com.inet.thread.job.manager.JobRecord.RunOutcome;
import com.inet.thread.job.manager.MemoryMonitor.MemoryLevel;
import com.inet.thread.job.manager.queue.JobQueue;
import com.inet.thread.job.manager.queue.PriorityJobQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A JobManager knows jobs that shall be executed e.g. for reporting and
 * allocates memory for them.
 *
 */
public class JobManager
{
  public static final Logger LOGGER = LogManager.getLogger("JobManager");

  /**
   * The minimum time between pausing two jobs.
   */
  static final ConfigValue<Integer> PAUSE_DELAY_MS =
      new ConfigValue<Integer>(ConfigKey.JOB_TIME_UNTIL_NEXT_JOB_PAUSED)
      {
        /**
         * Returns the value. If the value in the configuration is not a legal value the default is returned.
         * 
         * @return the length in milliseconds
         */
        public Integer getDelayOrDefault()
        {
          Integer time = super.get();
          // Negative values fall back to 5000 ms, while 0 means no delay between pauses.
          if (time < 0)
          {
            time = 5000;
          }
          return time;
        }

        @Override
        public Integer get()
        {
          return getDelayOrDefault();
        }
      };

  /**
   * Number of jobs that may be executed simultaneously.
   */
  public static final ConfigValue<Integer> THREAD_POOL_MAX_SIZE = new ConfigValue<Integer>(ConfigKey.JOB_CONCURRENT_TASKS)
  {
    /**
     * Returns the value. If the value in the configuration is not a legal value the default is returned.
     * 
     * @return the value
     */
    public Integer getPoolSizeOrDefault()
    {
      Integer jobs = super.get();
      // Values below 1 are replaced. During INIT the application default is stored so that later
      // reads find it. Because the result is always at least 1, computeShare never divides by
      // zero.
      if (jobs < 1)
      {
        if (ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT)
        {
          final ApplicationDescription applicationDescription = ApplicationDescription.get();
          jobs = applicationDescription.getDefaultNumberOfJobs();
          if (jobs < 1)
          {
            jobs = 1;
          }
          super.setValue(jobs.toString());
        }
        else
        {
          jobs = 1;
        }
      }
      return jobs;
    }

    @Override
    public Integer get()
    {
      return getPoolSizeOrDefault();
    }
  };

  /**
   * Total weight of all running jobs. Total must not be exceeded.
   */
  public static final int MAX_WEIGHT = 1000;

  /**
   * The shared instance.
   */
  private static JobManager sharedInstance;

  /**
   * The jobs that are currently running. Locking with synchronize on
   * this.
   */
  @Nonnull
  private final List<@Nonnull JobRecord<?, ?>> runningJobs = new ArrayList<>(5);

  /**
   * The jobs that are currently paused. Locking with synchronize on this.
   */
  private List<@Nonnull JobRecord<?, ?>> pausedJobs = new ArrayList<>();

  /**
   * The jobs waiting. Locking with synchronize on this.
   */
  private JobQueue waitingQueue = new PriorityJobQueue(Collections.unmodifiableList(runningJobs));

  /**
   * The thread pool used.
   */
  private ThreadPool threadPool = ThreadPool.DEFAULT;

  /**
   * The time when the last job was paused.
   */
  private long lastPauseTime = 0;

  /**
   * Used to calculate the memory state.
   */
  private MemoryMonitor memoryMonitor = createMonitor(new MemoryListener2()
  {
    @Override
    public void onLowMemory()
    {
      logMemoryState(MemoryLevel.LOW);
      pauseOldestJob();
    }

    @Override
    public void onGoodMemory()
    {
      logMemoryState(MemoryLevel.GOOD);
      startNextJobs(null);
    }

    @Override
    public long getReclaimableMemory()
    {
      // runningJobs is copied under the lock, and memorySize() is called outside it so that job
      // code never runs while the manager's monitor is held.
      List<JobRecord<?, ?>> jobs;
      synchronized (JobManager.this)
      {
        jobs = new ArrayList<>(runningJobs);
      }
      long size = 0;
      for (JobRecord<?, ?> job : jobs)
      {
        Job<?> job2 = job.getJob();
        long memorySize = job2.memorySize();
        size += memorySize;
      }
      return size;
    }
  });

  /**
   * true => this JobManager must not be used anymore.
   */
  private boolean stopped;

  /**
   * Used to take actions if a job does not finish in time.
   */
  private static JobObserver watchdog;

  /**
   * Create a JobManager with a default MemoryMonitor. Does nothing special.
   */
  JobManager()
  {
    // all ok. Constructor is only needed to restrict access.
  }

  /**
   * Logging method.
   * 
   * @param memoryState
   *          The memory state.
   */
  private void logMemoryState(MemoryLevel memoryState)
  {
    if (LOGGER.isInfo())
    {
      LOGGER.debug("Memory State is " + memoryState);
      LOGGER.info(String.format("Running jobs %d, waiting=%d", runningJobs.size(), waitingQueue.size()));
    }
  }

  /**
   * Sanity check.
   */
  private void checkNotStopped()
  {
    if (stopped)
    {
      throw new IllegalStateException("This JobManager was stopped.");
    }
  }

  /**
   * Put a job that is to be executed into the JobManager. The JobManager may
   * delay execution if there is not enough memory available.
   * 
   * <p>
   * The returned {@link CompletableFuture future} is confirmed or cancelled
   * when the job is finished. It throws an exception otherwise.
   * </p>
   * 
   * @param job
   *          a job to be executed
   * @param <RT>
   *          The return type of the job.
   * @return a {@link CompletableFuture future} that is confirmed or cancelled
   *         when the job is finished
   */
  public synchronized <RT> @Nonnull CompletableFuture<RT> submitJob(final @Nonnull Job<RT> job)
  {
    checkNotStopped();
    return submitEntry(createJobEntry(job)).getFuture();
  }

  /**
   * Put a job that is to be executed into the JobManager. The JobManager may
   * delay execution if there is not enough memory available. This method is
   * similar to
   * 
   * @see #submitJob(Job) but additionally returns the UUID key of the job.
   * @param job
   *          a job to be executed
   * @param <RT>
   *          The return type of the job.
   * @return JobSubmitData
   */
  public synchronized <RT> @Nonnull JobSubmitData<RT> submitManagedJob(@Nonnull final Job<RT> job)
  {
    checkNotStopped();
    return submitEntry(createJobEntry(job));
  }

  private <RT> @Nonnull JobRecord<RT, ?> createJobEntry(final @Nonnull Job<RT> job)
  {
    JobRecord<RT, ?> entry;
    if (job instanceof PausableJob)
    {
      // Each job's weight is one share of the current pool size, for example 250 for a pool of 4.
      entry = new PausableJobRecord<RT>((PausableJob<RT>)job, computeShare(THREAD_POOL_MAX_SIZE.get()));
    }
    else
    {
      entry = new JobRecord<RT, Job<RT>>(job, computeShare(THREAD_POOL_MAX_SIZE.get()));
    }
    return entry;
  }

  /**
   * Terminate this running Job.
   * 
   * @param jobID
   *          the jobs UUID.
   */
  public synchronized void terminateJob(String jobID)
  {
    checkNotStopped();
    terminateJobBy(jobID, TerminatedBy.byAdmin());
  }

  /**
   * Terminate the running Job.
   * 
   * @param jobID
   *          the jobs UUID.
   * @param terminatedBy
   *          the type that shall be used for
   *          {@link Job#terminate(TerminatedBy)}.
   */
  synchronized void terminateJobBy(String jobID, TerminatedBy terminatedBy)
  {
    // An unknown id is ignored.
    findJobByUuid(jobID).ifPresent(job -> terminateEntry(job, terminatedBy));
  }

  /**
   * Add a job to be executed. Start it if possible.
   * 
   * @param <RT>
   *          The return type of the job.
   * 
   * @param jobEntry
   *          - entry that bridges between job and job manager
   * @return JobSubmitData
   */
  private synchronized <RT> @Nonnull JobSubmitData<RT> submitEntry(final @Nonnull JobRecord<RT, ?> jobEntry)
  {
    LOGGER.debug("Submitted job " + jobEntry.getJob().name());
    jobEntry.setFutureHandler(new CompletionHandler<RT>()
    {
      @Override
      public void complete(RT result, Throwable throwable)
      {
        synchronized (JobManager.this)
        {
          // A cancelled future only terminates entries in an active state. Entries that already
          // ended are ignored, and no finish or fail is recorded.
          if (throwable instanceof CancellationException)
          {
            // the original client cancelled the future
            switch (jobEntry.getState())
            {
              case PAUSED:
              case PAUSING:
              case READY:
              case STARTED:
              case STARTING:
              case WAITING:
                terminateEntry(jobEntry, TerminatedBy.byClient());
                break;
              default:
                break;
            }
            return;
          }
          if (throwable != null)
          {
            // The state checks skip entries that are already FAILED or FINISHED, so only
            // completions made outside JobManager are booked. A completion with a null result is
            // not booked as finished.
            if (!jobEntry.isState(ManageableJobState.FAILED))
            {
              LOGGER.warn(String.format("Job %s was completedExceptionally from outside JobManager. "
                  + "JobManager will count the Job as FAILED.", jobEntry.getJob().name()));
              failJob(jobEntry, throwable);
            }
          }
          if (result != null && !jobEntry.isState(ManageableJobState.FINISHED))
          {
            LOGGER.warn(String.format("Job %s was completed from outside JobManager. "
                + "JobManager will count the job as FINISHED", jobEntry.getJob().name()));
            finishJob(jobEntry, result);
          }
        }
      }
    });
    // The entry is enqueued first so that startJob in linkAndStartSubJob and in startNextJobs can
    // find it and remove it from the queue. Positions are renumbered last, after any starts.
    waitingQueue.enqueue(jobEntry);
    linkAndStartSubJob(jobEntry);
    startNextJobs(null);
    updateQueuePositions(false);
    return new JobSubmitData<RT>(jobEntry.getId(), jobEntry.getFuture());
  }

  /**
   * Search for the parent job among the running jobs. If found, start the job now if it can be started.
   * 
   * @param jobEntry the job to check
   */
  private synchronized void linkAndStartSubJob(JobRecord<?, ?> jobEntry)
  {
    LOGGER.debug("[Sub] Job Session is " + jobEntry.getJob().getSession());
    if (!SessionLocator.exists())
    {
      LOGGER.debug("[Sub] has no Session");
      return;
    }
    final List<RunnableSession> parents = threadPool.getParentSessionsForCurrentThread();
    for (final RunnableSession session : parents)
    {
      final java.util.Optional<JobRecord<?, ?>> findFirst =
          runningJobs.stream().filter(job -> job.getJob().getSession() == session).findFirst();
      if (findFirst.isPresent())
      {
        jobEntry.setParent(findFirst.get());
        break;
      }
    }
    if (jobEntry.getParent() != null)
    {
      // Sub jobs start here without the pool, weight and memory checks of canStartJob.
      if (canStartSubJob(jobEntry))
      {
        LOGGER.debug(String.format("Start Job %s now because is a sub job of %s",
                                   jobEntry.getJob().name(),
                                   jobEntry.getParent().getJob().name()));
        startJob(jobEntry);
      }
    }
    else
    {
      LOGGER.debug("[Sub] does not match a running job's session");
    }
  }

  /**
   * Check if job has parent and is first job or no other jobs of parent are running.
   * 
   * @param jobEntry the job to check
   * @return true if the job can be started
   */
  private synchronized boolean canStartSubJob(@Nonnull final JobRecord<?, ?> jobEntry)
  {
    if (jobEntry.getParent() == null)
    {
      LOGGER.debug("[Sub] [Start] has no parent job");
      return false;
    }
    List<JobRecord<?, ?>> children = jobEntry.getParent().getChildren();
    // Returning true keeps an unregistered child from being blocked forever.
    if (children.isEmpty())
    {
      LOGGER.warn("Inconsistent job hierarchy: " + jobEntry + " is a child process of " + jobEntry.getParent()
          + " but is not registered a in it's list of children");
      return true;
    }
    // The first registered child may always start, while later children wait until no sibling is
    // running.
    if (children.get(0) == jobEntry)
    {
      LOGGER.debug("[Sub] [Start] is first job");
      return true;
    }
    for (JobRecord<?, ?> r : children)
    {
      if (runningJobs.contains(r))
      {
        LOGGER.debug("[Sub] [Start] already running");
        return false;
      }
    }
    return true;
  }

  /**
   * Start jobs. First the next sibling of a just finished sub job is started if no other sibling is running. And if
   * JobManager has enough memory other jobs are started.
   * 
   * @param justFinishedJob
   *          a job that terminated. The next child of its parent job will begin if there are no other child jobs running.
   */
  private synchronized void startNextJobs(JobRecord<?, ?> justFinishedJob)
  {
    try
    {
      // A finished sub job hands over to its next sibling. Siblings bypass canStartJob and run one
      // at a time in list order.
      if (justFinishedJob != null && justFinishedJob.getParent() != null)
      {
        final JobRecord<?, ?> parent = justFinishedJob.getParent();
        parent.removeChild(justFinishedJob);
        List<JobRecord<?, ?>> children = parent.getChildren();
        if (!children.isEmpty())
        {
          boolean childRunning = false;
          for (JobRecord<?, ?> r : children)
          {
            if (runningJobs.contains(r))
            {
              childRunning = true;
            }
          }
          if (!childRunning)
          {
            startJob(children.get(0));
          }
        }
      }
      // With nothing running, a job is started even under low memory so that work always
      // progresses. canStartJob also returns true for an empty runningJobs.
      if (memoryMonitor.getLevel() == MemoryLevel.GOOD || runningJobs.isEmpty())
      {
        long freeMemory = memoryMonitor.availableMemoryMb();
        JobRecord<?, ?> candidate;
        while ((candidate = nextJobToStart()) != null)
        {
          if (canStartJob(candidate, freeMemory))
          {
            startJob(candidate);
            // The measured free memory does not yet reflect jobs just started, so their estimates
            // are subtracted by hand. For example, 800 MB free minus a 300 MB job leaves 500 MB
            // for the next candidate.
            freeMemory -= candidate.estimatedMemory();
          }
          else
          {
            // This stops at the first candidate that cannot start instead of skipping it. A
            // blocked paused job therefore also holds back every waiting job.
            return;
          }
        }
      }
      else
      {
        System.gc();
      }
    }
    catch (Throwable ex) // NOSONAR Just is sure that we see the exception
    {
      LOGGER.fatal("Cannot Start new Jobs");
      LOGGER.fatal(ex);
    }
  }

  /**
   * Returns the next job to start: a paused job first, otherwise the head of the waiting queue.
   * 
   * @return next job
   */
  private synchronized JobRecord<?, ?> nextJobToStart()
  {
    if (!pausedJobs.isEmpty())
    {
      return pausedJobs.get(0);
    }
    return waitingQueue.peek();
  }

  /**
   * Update the position of each waiting job.
   * 
   * @param afterJobTerminated
   *          - is called after job termination - first element will be ignored
   */
  private synchronized void updateQueuePositions(boolean afterJobTerminated)
  {
    int i = -1;
    for (JobRecord<?, ?> jr : waitingQueue)
    {
      i++;
      // Positions are counted from 0.
      if (afterJobTerminated && i == 0) // first job is not waiting anymore
        continue;
      jr.setStateIndex(i);
    }
  }

  /**
   * Checks whether the candidate can be started considering the number of running jobs, their weights and the memory.
   * 
   * @param candidate
   *          The record to check
   * @param freeMemory
   *          amount of free memory that fits to the state
   * @return true if this job can be started
   */
  private synchronized boolean canStartJob(JobRecord<?, ?> candidate, long freeMemory)
  {
    // The pool limit counts only running jobs that have no running children. A parent waiting on a
    // running sub job does not use a slot. For example, with a maximum of 2 and A plus its child
    // A1 running, only A1 counts, so another job may still start.
    if (runningJobs.size() >= THREAD_POOL_MAX_SIZE.get())
    {
      long runningMainJobs = runningJobs.stream().filter(job -> {
        return hasNoRunningChildren(job);
      }).count();
      if (runningMainJobs >= THREAD_POOL_MAX_SIZE.get())
      {
        return false;
      }
    }
    LOGGER.debug("Check if can START: " + candidate.getJob().name());
    // pauseJob puts an entry into pausedJobs before its pause has finished, so it cannot be
    // resumed while still PAUSING.
    if (candidate.getState() == ManageableJobState.PAUSING)
    {
      LOGGER.debug("Cannot START: Job's State is Pausing");
      return false;
    }
    if (runningJobs.isEmpty())
    {
      return true;
    }
    if (memoryMonitor.getLevel() != MemoryLevel.GOOD)
    {
      LOGGER.debug("Cannot START: State is not GOOD");
      return false;
    }
    int usedWeight = runningJobs.stream().mapToInt(JobRecord::getWeight).sum();
    int estimatedWeight = candidate.getWeight();
    // For example, with a pool size of 4 each job weighs 250. Three running jobs use 750, leaving
    // exactly 250 for a fourth job, and a fifth is refused.
    if (MAX_WEIGHT - usedWeight < estimatedWeight)
    {
      LOGGER.debug(String.format("Cannot START: job has weight %d, which is too much", estimatedWeight));
      return false;
    }
    // The low threshold stays free. For example, 1000 MB free with a 200 MB threshold refuses a
    // job estimated at 900 MB.
    if (freeMemory - MemoryMonitor.lowThresholdMb < candidate.estimatedMemory())
    {
      LOGGER.debug(String.format("Cannot START: job requires %d MB", candidate.estimatedMemory()));
      return false;
    }
    // also check the estimated memory of the running jobs
    long runningJobSumMemory = runningJobs.stream().mapToInt(JobRecord::estimatedMemory).sum();
    // This second check uses estimates only, so running jobs that have not yet allocated their
    // memory are still counted.
    if (memoryMonitor.getMaxMemoryMb() - MemoryMonitor.lowThresholdMb - runningJobSumMemory < candidate
        .estimatedMemory())
    {
      LOGGER.debug(String.format("Cannot START: job requires %d MB, which we do not have "
          + "considering estimations of running jobs", candidate.estimatedMemory()));
      return false;
    }
    return true;
  }

  /**
   * @param job the job to check
   * @return true if job is running and has no running child jobs
   */
  private synchronized boolean hasNoRunningChildren(@Nonnull JobRecord<?, ?> job)
  {
    if (!runningJobs.contains(job))
    {
      return false;
    }
    final List<JobRecord<?, ?>> children = job.getChildren();
    if (children.isEmpty())
    {
      return true;
    }
    for (JobRecord<?, ?> r : children)
    {
      if (runningJobs.contains(r))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * Start a job as main or sub job of the thread pool.
   * 
   * @param <RT>
   *          The return type of the job.
   * @param jobEntry
   *          - entry that bridges between job and job manager
   */
  private synchronized <RT> void startJob(final JobRecord<RT, ?> jobEntry)
  {
    LOGGER.info(String.format("Starting job %s.", jobEntry.getJob().name()));
    final RunnableSession session = jobEntry.getJob().getSession();
    ThreadPool.Work executer;
    if (jobEntry.getParent() != null)
    {
      executer =
          threadPool.startSubThread(new JobRunner<RT>(jobEntry),
                                    session,
                                    jobEntry.getParent().getJob().getSession());
    }
    else
    {
      executer = threadPool.startMainThread(new JobRunner<RT>(jobEntry), session, null);
    }
    runningJobs.add(jobEntry);
    // A resumed paused job also leaves pausedJobs here.
    waitingQueue.remove(jobEntry);
    pausedJobs.remove(jobEntry);
    updateQueuePositions(false);
    jobEntry.queue(executer);
  }

  /**
   * Terminate this job because it's state has been set to terminated. Terminate this running Job.
   * 
   * @param jobEntry
   *          to terminate
   * @param terminatedBy
   *          the type that shall be used for {@link Job#terminate(TerminatedBy)}.
   */
  private synchronized void terminateEntry(final JobRecord<?, ?> jobEntry, final TerminatedBy terminatedBy)
  {
    LOGGER.info("Terminate the job " + jobEntry.getJob().name() + " by " + terminatedBy.getType());
    // A waiting or paused entry is moved into runningJobs so that the remove in runTermination is
    // the single place it leaves the manager. Until then it counts toward the pool size and
    // weight.
    if (!runningJobs.contains(jobEntry))
    {
      waitingQueue.remove(jobEntry);
      pausedJobs.remove(jobEntry);
      runningJobs.add(jobEntry);
      updateQueuePositions(false);
    }
    // This is set before the state switch, so it is recorded even for entries that are already
    // over.
    jobEntry.setTerminatedBy(terminatedBy);
    ThreadPool.Work executer = null;
    switch (jobEntry.getState())
    {
      case FAILED:
      case FINISHED:
      case TERMINATED:
      case TERMINATING:
        return;
      case WAITING:
      case READY:
      case STARTED:
      case PAUSED:
      case PAUSING:
        // While the pauser thread is still inside pause(), no terminate thread is started. The
        // pauser's finally block sees TERMINATING and calls runTermination itself. The STARTING
        // case works the same way through JobRunner's check after prepare().
        if (jobEntry.getState() == ManageableJobState.PAUSING
            && jobEntry.getPauseResult() == RunOutcome.RUNNING)
        {
          break;
        }
        executer = ThreadPool.DEFAULT.startSubThread(() -> {
          Thread.currentThread().setName("Terminate Thread for " + jobEntry.getJob().name());
          runTermination(jobEntry);
          startNextJobs(jobEntry);
        }, jobEntry.getJob().getSession());
        break;
      case STARTING:
        break;
      default:
        return;
    }
    jobEntry.beginTerminating(executer);
  }

  /**
   * Wait for the job to end and then tell JobManager.
   * 
   * @param job
   *          The job entry to be terminated
   */
  private void runTermination(final JobRecord<?, ?> job)
  {
    // The bookkeeping sits in finally so that the entry leaves runningJobs even if terminate()
    // throws.
    try
    {
      job.getJob().terminate(job.getTerminatedBy());
    }
    finally
    {
      synchronized (this)
      {
        runningJobs.remove(job);
        LOGGER.info("Job terminated " + job.getJob().name());
        job.terminate();
      }
    }
  }

  /**
   * Compute main job share for one of <code>numberOfJobs</code> jobs.
   * 
   * @param numberOfJobs
   *          total number of jobs to share the work
   * @return share for one job
   */
  private int computeShare(final int numberOfJobs)
  {
    // This uses integer division. For example, 3 jobs get 333 each, 999 in total.
    return MAX_WEIGHT / numberOfJobs;
  }

  /**
   * Marks the job as finished with the given result and starts the next jobs.
   * 
   * @param <RT>
   *          The result type of the job.
   * @param jobEntry
   *          - entry that bridges between job and job manager
   * @param subReps
   *          The result of the job.
   */
  private synchronized <RT> void finishJob(final JobRecord<RT, ?> jobEntry, final RT subReps)
  {
    LOGGER.info("Job finished " + jobEntry.getJob().name());
    // The entry is removed from all three lists because this can be reached for an entry in any of
    // them, for example from the external completion handler.
    runningJobs.remove(jobEntry);
    waitingQueue.remove(jobEntry);
    pausedJobs.remove(jobEntry);
    jobEntry.finish(subReps);
    startNextJobs(jobEntry);
    updateQueuePositions(false);
  }

  /**
   * Marks the job as failed and starts the next jobs.
   * 
   * @param jobEntry
   *          - entry that bridges between job and job manager
   * @param exception
   *          Problem during job execution, may be the job's own exception.
   */
  private synchronized void failJob(final JobRecord<?, ?> jobEntry,
                                    final Throwable exception)
  {
    LOGGER.error(ErrorCodeObject.create(String.format("Job failed %s: %s : %s", jobEntry.getJob().name(),
                                                      exception.getClass().getName(),
                                                      exception.getMessage()),
                                        exception));
    LOGGER.error(exception);
    runningJobs.remove(jobEntry);
    waitingQueue.remove(jobEntry);
    pausedJobs.remove(jobEntry);
    jobEntry.fail(exception);
    startNextJobs(jobEntry);
    updateQueuePositions(false);
  }

  /**
   * Finds a job in the running queue and pauses it. The pausing is started within a new thread.
   * <p>
   * For technical reasons it is possible that a paused job just terminated normally instead of landing in the paused
   * state.
   * </p>
   */
  private synchronized void pauseOldestJob()
  {
    long now = System.currentTimeMillis();
    final boolean enoughTimePassed = now - lastPauseTime >= PAUSE_DELAY_MS.get();
    // The only running job is never paused, which keeps at least one job progressing.
    // PAUSE_DELAY_MS spaces pauses apart, and since lastPauseTime starts at 0 the first pause is
    // always allowed.
    if (enoughTimePassed && runningJobs.size() > 1)
    {
      // find the last running job that can be paused
      for (int i = runningJobs.size() - 1; i >= 0; i--)
      {
        JobRecord<?, ?> runningJob = runningJobs.get(i);
        if (runningJob instanceof PausableJobRecord && runningJob.getParent() == null)
        {
          // This returns instead of trying an older job, and lastPauseTime stays unchanged, so the
          // next low-memory event tries again.
          if (runningJob.isState(ManageableJobState.STARTING))
          {
            LOGGER.debug("Pause the job later because is still starting: " + runningJob.getJob().name());
            return;
          }
          if (runningJob.isState(ManageableJobState.TERMINATING))
          {
            LOGGER.debug("Pause the job later because is already terminating: " + runningJob.getJob().name());
            return;
          }
          // reserve space that is freed when job is paused
          final int share = computeShare(runningJobs.size() - 1);
          runningJobs.stream().forEach(job -> job.setWeight(share));
          pauseJob((PausableJobRecord)runningJob);
          lastPauseTime = now;
          break;
        }
      }
    }
  }

  /**
   * Start the pausing of a job.
   * 
   * @param jobEntry
   *          the job to pause
   * @param <RT>
   *          the result type of the job
   */
  private synchronized <RT> void pauseJob(final PausableJobRecord<RT> jobEntry)
  {
    LOGGER.info("Pause the job " + jobEntry.getJob().name());
    ThreadPool.Work execute = ThreadPool.DEFAULT.startSubThread(new Runnable()
    {
      @Override
      public void run()
      {
        Thread.currentThread().setName("Pauser Thread for " + jobEntry.getJob().name());
        try
        {
          jobEntry.getJob().pause();
          synchronized (JobManager.this)
          {
            jobEntry.setPauseResult(RunOutcome.RETURNED);
            if (!jobEntry.isState(ManageableJobState.TERMINATING))
            {
              // The pause and call() end in either order, and whichever ends second completes the
              // pause. When call() is still RUNNING, JobRunner calls onJobPaused once it returns,
              // throws or is ended by pausing, because it then sees the RETURNED pause result.
              if (jobEntry.getStartResult() != RunOutcome.RUNNING)
              {
                // start has ended, we finalize here the pause process
                onJobPaused(jobEntry);
              }
              startNextJobs(null);
            }
          }
        }
        catch (AlreadyFinishedException nothingToDo)
        {
          synchronized (JobManager.this)
          {
            jobEntry.setPauseResult(RunOutcome.ALREADY_FINISHED);
            if (!jobEntry.isState(ManageableJobState.TERMINATED))
            {
              if (jobEntry.getStartResult() == RunOutcome.TERMINATED_BY_PAUSING)
              {
                // per definition must not happen
                failJob(jobEntry,
                        new IllegalStateException("Pause cannot end with ALREADY_FINISHED "
                            + "when call() ended with TERMINATED_BY_PAUSING.", nothingToDo));
              }
              if (jobEntry.getStartResult() == RunOutcome.THREW)
              {
                // per definition must not happen
                failJob(jobEntry,
                        new IllegalStateException("Pause cannot end with ALREADY_FINISHED "
                            + "when call() threw an exception.", nothingToDo));
              }
              if (jobEntry.getStartResult() == RunOutcome.RETURNED)
              {
                // Pausing must return after the call returned
                LOGGER.debug("Job threw AlreadyFinished " + jobEntry.getJob().name());
                finishJob(jobEntry, jobEntry.getResult());
              }
            }
          }
        }
        catch (final Throwable e)
        {
          synchronized (JobManager.this)
          {
            jobEntry.setPauseResult(RunOutcome.THREW);
            if (!jobEntry.isState(ManageableJobState.TERMINATED)
                && !jobEntry.isState(ManageableJobState.TERMINATING))
            {
              failJob(jobEntry, e);
            }
          }
        }
        finally
        {
          // The flag is read under the lock, but runTermination runs outside it because
          // Job.terminate() may take a while. runTermination takes the lock itself for its
          // bookkeeping.
          boolean terminate = false;
          synchronized (JobManager.this)
          {
            jobEntry.setResult(null);
            if (jobEntry.isState(ManageableJobState.TERMINATING))
            {
              terminate = true;
            }
          }
          if (terminate)
          {
            LOGGER.debug("Terminate the job now because terminate() was called while pausing "
                + jobEntry.getJob().name());
            runTermination(jobEntry);
          }
        }
      }
    }, jobEntry.getJob().getSession());
    runningJobs.remove(jobEntry);
    // The entry is put at the front because nextJobToStart takes pausedJobs.get(0), so the most
    // recently paused job resumes first. Removing it from runningJobs frees its slot and weight at
    // once.
    pausedJobs.add(0, jobEntry);
    jobEntry.beginPausing(execute);
  }

  /**
   * Get the Manager that controls the system.
   * 
   * @return Unique instance of JobManager.
   */
  public static synchronized JobManager instance()
  {
    if (sharedInstance == null)
    {
      sharedInstance = new JobManager();
      watchdog = new JobObserver(sharedInstance);
    }
    return sharedInstance;
  }

  /**
   * Must be called at the end of an operation that uses JobManager. Allows classes to free resources if they are no
   * longer needed. For example JobObserver is able to stop the Java Timer thread. After calling stop() you can not use
   * JobManager instance anymore. However you may create a new instance using
   * {@link JobManager#instance} afterwards.
   */
  public static synchronized void stop()
  {
    if (watchdog != null)
    {
      watchdog.shutdown();
    }
    if (sharedInstance != null)
    {
      sharedInstance.informationAboutJobs().stream().forEach(info -> sharedInstance.terminateJob(info.getUuid()));
      // stopped is set only after the jobs are terminated, because terminateJob calls
      // checkNotStopped. informationAboutJobs returns a copy, so terminating does not disturb this
      // iteration.
      sharedInstance.stopped = true;
    }
    sharedInstance = null;
  }

  /**
   * Add a callback called when a job is finished (successfully or not).
   * 
   * @param listener
   *          The listener to add.
   */
  public void addJobDoneListener(@Nonnull JobDoneListener listener)
  {
    if (listener == null)
    {
      throw new IllegalArgumentException("I said NOT NULL!");
    }
    // jobDoneListeners is static on JobRecord, so listeners are shared by all JobManager instances
    // and outlive stop().
    JobRecord.jobDoneListeners.add(listener);
  }

  /**
   * Remove a callback called when a job is finished.
   * 
   * @param listener
   *          The listener to remove.
   */
  public void removeJobDoneListener(@Nonnull JobDoneListener listener)
  {
    JobRecord.jobDoneListeners.remove(listener);
  }

  /**
   * Creates the memory monitor.
   * 
   * @param listener
   *          the listener that is informed about memory changes
   * @return MemoryMonitor
   */
  MemoryMonitor createMonitor(MemoryListener2 listener)
  {
    return new MemoryMonitor(listener);
  }

  /**
   * Information about the jobs inside JobManager.
   *
   * @return a list with information about all jobs that JobManager has
   */
  public List<JobInfo> informationAboutJobs()
  {
    checkNotStopped();
    final ArrayList<JobInfo> result = new ArrayList<>();
    int i = 1; // queue position
    List<JobRecord<?, ?>> currentJobs = new ArrayList<>();
    // The lists are copied under the lock, and JobInfo with its stack traces is built afterwards,
    // outside it.
    synchronized (this)
    {
      runningJobs.stream().forEach(r -> currentJobs.add(r));
      pausedJobs.stream().forEach(r -> currentJobs.add(r));
      // Running jobs get positions at or below 0, which createJobInfo clamps to 0. Paused and
      // waiting jobs then count on from 1. For example, with 3 running, 2 paused and 4 waiting, i
      // starts at -2: running get 0, paused get 1 and 2, waiting get 3 to 6.
      i -= runningJobs.size();
      for (JobRecord<?, ?> waitingJob : waitingQueue)
      {
        currentJobs.add(waitingJob);
      }
    }
    for (JobRecord<?, ?> job : currentJobs)
    {
      result.add(createJobInfo(job, i++));
    }
    return result;
  }

  private JobInfo createJobInfo(JobRecord<?, ?> job, int queuePosition)
  {
    return JobInfo.from(job, threadPool.getStackTraces(job.getJob().getSession()), queuePosition < 1 ? 0
        : queuePosition);
  }

  /**
   * Finds a job in the list of running, queued and paused jobs.
   * 
   * @param uuid
   *          the UUID of the job.
   * @return Job information or empty
   */
  private Optional<JobRecord<?, ?>> findJobByUuid(String uuid)
  {
    // This reads the lists without locking, so callers must hold the manager's lock, as
    // terminateJobBy does.
    for (final JobRecord<?, ?> r : runningJobs)
    {
      if (r.getId().equals(uuid))
      {
        return Optional.of(r);
      }
    }
    for (final JobRecord<?, ?> r : waitingQueue)
    {
      if (r.getId().equals(uuid))
      {
        return Optional.of(r);
      }
    }
    for (final JobRecord<?, ?> r : pausedJobs)
    {
      if (r.getId().equals(uuid))
      {
        return Optional.of(r);
      }
    }
    return Optional.empty();
  }

  /**
   * Make a copy of the running jobs list.
   * 
   * @return a copy of the list
   */
  synchronized List<JobRecord<?, ?>> getRunningJobs()
  {
    return new ArrayList<>(runningJobs);
  }

  /**
   * Marks the job as paused.
   * 
   * @param jobEntry
   *          the entry to end pause
   */
  private synchronized void onJobPaused(final JobRecord<?, ?> jobEntry)
  {
    LOGGER.debug("Job PAUSED " + jobEntry.getJob().name());
    jobEntry.pause();
  }

  /**
   * This class manages the Jobs inside the Thread.
   * 
   * @param <RT>
   *          The result type of the job.
   */
  private class JobRunner<RT> implements NamedTask, Callable<RT>
  {
    private JobRecord<RT, ?> job;

    /**
     * Creates a runner for the given job.
     * 
     * @param jobEntry
     *          - entry that bridges between job and job manager
     */
    private JobRunner(final JobRecord<RT, ?> jobEntry)
    {
      this.job = jobEntry;
    }

    /**
     * Prepares and runs the job.
     * 
     * @return The result of the job.
     * @throws Exception
     *           - if any problem occurs this exception will be reported
     */
    @Override
    public @Nullable RT call() throws Exception
    {
      LOGGER.debug("Job call started for " + job.getJob().name());
      Throwable throwableFromJobPrepare = null;
      try
      {
        try
        {
          job.getJob().prepare();
        }
        catch (Throwable e)
        {
          throwableFromJobPrepare = e;
          throw e;
        }
        finally
        {
          LOGGER.debug("Job prepare done for " + job.getJob().name());
          // The same pattern as in the pauser applies here: decide under the lock, then terminate
          // outside it.
          boolean terminate = false;
          synchronized (JobManager.this)
          {
            if (job.isState(ManageableJobState.TERMINATING))
            {
              terminate = true;
            }
            else
            {
              if (throwableFromJobPrepare == null)
              {
                // start() runs only when prepare() succeeded and no terminate request came in
                // meanwhile.
                job.start();
              }
            }
          }
          if (terminate)
          {
            LOGGER.debug("Terminate the job now because terminate() was called while starting "
                + job.getJob().name());
            runTermination(job);
            startNextJobs(job);
            // A return inside finally discards any exception rethrown from prepare(). A job
            // terminated during prepare therefore ends with null instead of failing.
            return null;
          }
        }
        LOGGER.debug(String.format("Started job %s, it requires %d MB.",
                                   job.getJob().name(),
                                   job.estimatedMemory()));
        final RT result = job.getJob().call();
        synchronized (JobManager.this)
        {
          job.setStartResult(RunOutcome.RETURNED);
          if (job.isState(ManageableJobState.STARTED))
          {
            finishJob(job, result);
          }
          if (job.isState(ManageableJobState.PAUSING))
          {
            // pausing was not yet ready => after the return, pause is called and we must report why
            // we return here
            switch (job.getPauseResult())
            {
              case ALREADY_FINISHED:
                LOGGER.debug("Job already finished " + job.getJob().name());
                // Pausing must return after the call returned
                finishJob(job, result);
                break;
              case RETURNED:
                onJobPaused(job);
                break;
              case RUNNING:
                LOGGER.debug("Job call returned with result " + job.getJob().name());
                // The pauser thread is still inside pause(). The result is kept so that its
                // AlreadyFinishedException branch can pass it to finishJob, before its finally
                // block clears it.
                job.setResult(result);
                break;
              default:
                // This exception is caught by the Throwable handler below, which records THREW.
                throw new IllegalStateException(job.getPauseResult().toString());
            }
          }
          startNextJobs(job);
        }
        LOGGER.debug("Job call ended " + job.getJob().name());
        return result;
      }
      catch (final TerminatedByPausing pausing)
      {
        synchronized (JobManager.this)
        {
          job.setStartResult(RunOutcome.TERMINATED_BY_PAUSING);
          // Ending by pausing without a pause request counts as a failure.
          if (job.isState(ManageableJobState.STARTED))
          {
            failJob(job,
                    new IllegalStateException("Call() cannot end with TERMINATED_BY_PAUSING "
                        + "if no pausing was triggered", pausing));
          }
          if (job.isState(ManageableJobState.PAUSING))
          {
            // pausing was not yet ready => after this return, pause is called
            switch (job.getPauseResult())
            {
              case ALREADY_FINISHED:
                // per definition must not happen
                failJob(job,
                        new IllegalStateException("Call() cannot end with TERMINATED_BY_PAUSING "
                            + "if pause ended with ALREADY_FINISHED"));
                break;
              case RETURNED:
                onJobPaused(job);
                break;
              // The pause is still running, and the pauser completes it once start result is no
              // longer RUNNING.
              default:
            }
          }
        }
        LOGGER.debug("Job call ended by pausing " + job.getJob().name());
        // The exception is rethrown so that the thread pool sees the call ended by pausing.
        throw pausing;
      }
      catch (final Throwable e)
      {
        synchronized (JobManager.this)
        {
          job.setStartResult(RunOutcome.THREW);
          if (job.isState(ManageableJobState.STARTED)
              || job.isState(ManageableJobState.STARTING))
          {
            failJob(job, e);
          }
          else if (job.isState(ManageableJobState.PAUSING))
          {
            // pausing was not yet ready => after this throw, pause is called
            switch (job.getPauseResult())
            {
              case ALREADY_FINISHED:
                failJob(job, e);
                break;
              case RETURNED:
                onJobPaused(job);
                break;
              default:
            }
          }
        }
        LOGGER.debug("Job call got exception: " + job.getJob().name());
        LOGGER.debug(e);
        throw e;
      }
    }

    /**
     * Returns the job provided name of the task. If the job has no provided name job.name() is returned.
     * 
     * @return the job provided name of the task
     */
    @Override
    public String getTaskName()
    {
      if (job.getJob() instanceof NamedTask)
      {
        return ((NamedTask)job.getJob()).getTaskName();
      }
      return job.getJob().name();
    }
  }

  /**
   * The data that is returned for each job that is submitted.
   *
   * @param <RT>
   *          the result type of the job.
   */
  public class JobSubmitData<RT>
  {
    private String uuid;

    @Nonnull
    private CompletableFuture<RT> future;

    /**
     * Creates a new data instance.
     *
     * @param jobUUID
     *          the uuid of the job
     * @param jobFuture
     *          the future that is completed when job ends
     */
    private JobSubmitData(String jobUUID, @Nonnull CompletableFuture<RT> jobFuture)
    {
      this.uuid = jobUUID;
      this.future = jobFuture;
    }

    /**
     * Get a uuid to identify the job.
     * 
     * @return the uuid.
     */
    public String getUuid()
    {
      return uuid;
    }

    /**
     * Returns the future to identify the job result.
     * 
     * @return CompletableFuture
     */
    public @Nonnull CompletableFuture<RT> getFuture()
    {
      return future;
    }

    /**
     * Returns JobInfo of entry if it was not finished yet.
     * 
     * @return JobInfo
     */
    public @Nullable JobInfo getJobInfo()
    {
      checkNotStopped();
      JobRecord<?, ?> jobEntry = null;
      int queue = 0;
      synchronized (JobManager.this)
      {
        for (JobRecord<?, ?> job : runningJobs)
        {
          if (job.getId().equals(uuid))
          {
            jobEntry = job;
          }
        }
        // Running and paused jobs keep queue 0.
        if (jobEntry == null)
        {
          for (JobRecord<?, ?> job : pausedJobs)
          {
            if (job.getId().equals(uuid))
            {
              jobEntry = job;
            }
          }
        }
        if (jobEntry == null)
        {
          for (JobRecord<?, ?> job : waitingQueue)
          {
            queue++;
            if (job.getId().equals(uuid))
            {
              jobEntry = job;
              break;
            }
          }
        }
      }
      if (jobEntry != null)
      {
        return createJobInfo(jobEntry, queue);
      }
      return null;
    }
  }
}
