package com.inet.thread.job;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.thread.ThreadSnapshot;
import com.inet.thread.job.manager.JobRecord;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains information about a specific job.
 * 
 */
@JsonData
public class JobInfo implements Serializable {

    /**
     * A returned posInWaitingQueue of that job state is indicate as not in queue.
     */
    public static final int NOT_IN_QUEUE = 100000;

    private String name;

    private String type;

    private ManageableJobState state;

    private int progress;

    private long submitDate;

    private long elapsedExecutionTime;

    private GUID userId = null;

    private String userName;

    private String uuid;

    private ArrayList<String> stackTraces;

    private String failureTrace;

    private int posInWaitingQueue = NOT_IN_QUEUE;

    private long memorySize;

    private long swapSize;

    private long objectHandles;

    private String clientaddress;

    /**
     * Instances are created only through the from(...) factories.
     */
    private JobInfo() {
    }

    /**
     * Generate a {@link JobInfo} from a {@link JobRecord}.
     * 
     * @param obj The {@link JobRecord}.
     * @param stackTraces the thread snapshots of the job.
     * @param posInWaitingQueue the position of the job in the waiting queue or a value less equal 0 to mark it as not
     *            in the queue.
     * @return the {@link JobInfo}.
     */
    public static JobInfo from( JobRecord<?, ?> obj, List<ThreadSnapshot> stackTraces, int posInWaitingQueue ) {
        // The for-each in stackTracesAsStrings needs a non-null list. An empty list gives an empty
        // trace list.
        JobInfo jobInfo = from( obj );
        jobInfo.stackTraces = stackTracesAsStrings( stackTraces );
        // Positions below 1 are stored as NOT_IN_QUEUE, so callers never see 0 or a negative
        // position. For example, 0 becomes 100000 and 3 stays 3.
        jobInfo.posInWaitingQueue = posInWaitingQueue < 1 ? NOT_IN_QUEUE : posInWaitingQueue;
        return jobInfo;
    }

    /**
     * Generate a {@link JobInfo} from a {@link JobRecord}.
     * 
     * @param obj The {@link JobRecord}.
     * @param failure a error cause of the job
     * @return the {@link JobInfo}.
     */
    public static JobInfo from( JobRecord<?, ?> obj, Throwable failure ) {
        JobInfo jobInfo = from( obj );
        // Without a failure, failureTrace stays null.
        if( failure != null ) {
            jobInfo.failureTrace = exceptionAsStrings( failure );
        }
        return jobInfo;
    }

    /**
     * Generate a {@link JobInfo} from a {@link JobRecord}.
     * <p>
     * If the {@link ManageableJobState} is {@link ManageableJobState#STARTED} and the job has children then the state
     * will be mapped to {@link ManageableJobState#WAITING}.
     * </p>
     * <p>
     * If the {@link ManageableJobState} is {@link ManageableJobState#FINISHED} the progress will be set to {@code 100}.
     * </p>
     * 
     * @param obj The {@link JobRecord}.
     * @return the {@link JobInfo}.
     */
    public static JobInfo from( JobRecord<?, ?> obj ) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.name = obj.getJob().name();
        jobInfo.state = obj.getState();

        // A started job that has child records is reported as WAITING, not STARTED, so the
        // FINISHED check below always sees the mapped state.
        if( jobInfo.state == ManageableJobState.STARTED ) {
            if( !obj.getChildren().isEmpty() ) {
                jobInfo.state = ManageableJobState.WAITING;
            }
        }

        // userId is set whenever the record has one, but userName stays null when no account is
        // found. A non-null userId therefore does not imply a userName.
        GUID id = obj.getUserId();
        if( id != null ) {
            jobInfo.userId = id;
            UserAccount user = UserManager.getInstance().getUserAccount( id );
            if( user != null ) {
                jobInfo.userName = user.getDisplayName();
            }
        }
        jobInfo.progress = obj.getJob().progress();
        // FINISHED always reports 100, whatever progress the job itself last returned.
        if( jobInfo.state == ManageableJobState.FINISHED ) {
            jobInfo.progress = 100;
        }
        jobInfo.submitDate = obj.getCreatedTime();
        // Elapsed time is taken when this info is built and does not grow afterwards. For example,
        // a start at 1000 ms and a build at 4500 ms give 3500. A job with no start time reports 0.
        jobInfo.elapsedExecutionTime =
            obj.getStartTime().map( startTime -> System.currentTimeMillis() - startTime ).orElse( 0L );
        jobInfo.uuid = obj.getId();
        jobInfo.memorySize = obj.getJob().memorySize();
        jobInfo.swapSize = obj.getJob().swapSize();
        jobInfo.objectHandles = obj.getJob().objectHandles();
        jobInfo.clientaddress = obj.getClientAddress();
        jobInfo.type = obj.getJob().jobType();
        return jobInfo;
    }

    /**
     * Get the progress of the job.
     * 
     * @return the progress of the job, {@code 100} if the job is finished.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Get the memory usage in bytes of the job.
     * 
     * @return the memory usage in bytes of the job.
     */
    public long getMemorySize() {
        return memorySize;
    }

    /**
     * Get the amount of swap used in bytes by the job.
     * 
     * @return the amount of swap used in bytes by the job.
     */
    public long getSwapSize() {
        return swapSize;
    }

    /**
     * Get the number of object handles in use by the job.
     * 
     * @return the number of object handles in use by the job.
     */
    public long getObjectHandles() {
        return objectHandles;
    }

    /**
     * Get the client address.
     * 
     * @return the client address.
     */
    public String getClientaddress() {
        return clientaddress;
    }

    private static String exceptionAsStrings( Throwable ex ) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the full trace, including any cause chain, into the string.
        ex.printStackTrace( new PrintWriter( sw ) );
        return sw.toString();
    }

    /**
     * Each snapshot becomes one string: a "THREAD NAME = " line, then one "at " line per frame,
     * each ending in '\n'.
     */
    private static ArrayList<String> stackTracesAsStrings( List<ThreadSnapshot> stackTraces ) {
        ArrayList<String> traces = new ArrayList<>();
        for( ThreadSnapshot threadInfo : stackTraces ) {
            StringBuilder builder = new StringBuilder();
            builder.append( "THREAD NAME = " ).append( threadInfo.name() ).append( '\n' );
            for( StackTraceElement i : threadInfo.getStackTrace() ) {
                builder.append( "at " ).append( i ).append( '\n' );
            }
            traces.add( builder.toString() );
        }
        return traces;
    }

    /**
     * Return the UUID of the job.
     * 
     * @return the UUID of the job.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the state of the job.
     * 
     * @return the state
     */
    public ManageableJobState getState() {
        return state;
    }

    /**
     * Returns a description of the job.
     * 
     * @return a description
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the name of the user who submitted the job, or null if the job was not submitted by a real user.
     * 
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Returns the uuid of the user who submitted the job, or null if the job was not submitted by a real user.
     * 
     * @return the uuid
     */
    public GUID getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "Job " + name + " " + state;
    }

    /**
     * Update the progress of the job.
     *
     * @param progress the progress from 0 to 100.
     */
    public void setProgress( int progress ) {
        // No range check is done here; the value is stored as given.
        this.progress = progress;
    }

    /**
     * Get the position in the waiting queue of that job.
     * 
     * @return the queue position, or {@link #NOT_IN_QUEUE} if the job is not in the waiting queue.
     */
    public int getPosInWaitingQueue() {
        return posInWaitingQueue;
    }

    /**
     * Returns the date when the job was added to the job queue.
     * 
     * @return a date
     */
    public long getSubmitDate() {
        return submitDate;
    }

    /**
     * Returns the time in milliseconds since the start of the job execution.
     * 
     * @return elapsed time
     */
    public long getElapsedExecutionTime() {
        return elapsedExecutionTime;
    }

    /**
     * Returns a list of stack traces of this job.
     * 
     * @return a list of stack traces as string.
     */
    public ArrayList<String> getStackTraces() {
        // Returns the field itself, which is null when the info was built without thread
        // snapshots.
        return stackTraces;
    }

    /**
     * Get the job type.
     * 
     * @return the type of the job.
     */
    public String getType() {
        return type;
    }

    /**
     * Get a possible error reason.
     *
     * @return a possible error reason.
     */
    public String getFailureTrace() {
        return failureTrace;
    }
}
