package com.inet.thread.job.manager;

import com.inet.id.GUID;
import com.inet.logging.EventLog;
import com.inet.logging.SystemEventLog;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Handles event log messages of the job manager and all it's jobs.
 */
public enum JobEvent {

    /**
     * A new job was queued
     */
    JobQueued,

    /**
     * A job was started
     */
    JobStart,

    /**
     * A job has failed
     */
    JobFailed,

    /**
     * A job was paused
     */
    JobPaused,

    /**
     * A job has finished
     */
    JobFinished,

    /**
     * The memory limit was exceeded
     */
    MemoryExceeded;

    private final static EventLog<JobEvent> eventLog;

    static {
        // Registered once, when the enum class is initialized.
        eventLog = EventLog.register( "jobmanager" );
    }

    /**
     * Log the event
     * 
     * @param record the job that have triggered the event. Or null.
     * @param args message arguments for the message with key 'eventlog.' + name(). For example key 'eventlog.JobFailed'
     *            for event {@link #JobFailed}.
     */
    public void log( @Nullable JobRecord<?, ?> record, Object... args ) {
        final UserAccount user;
        final String jobUuid;
        final String jobName;
        // With a null record, the entry carries no user, job ID or job name.
        if( record != null ) {
            GUID userId = record.getUserId();
            // A record without a user ID logs with no user. The lookup uses the recovery-enabled
            // user manager.
            user = userId == null ? null : UserManager.getRecoveryEnabledInstance().getUserAccount( userId );
            jobUuid = record.getId();
            jobName = record.getJob().name();
        } else {
            user = null;
            jobUuid = null;
            jobName = null;
        }
        // The text is resolved in the JVM default locale from the key "eventlog." plus the
        // constant name, for example "eventlog.JobFailed".
        String message = SystemEventLog.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), args );
        eventLog.log( this, user, message, null, jobUuid, jobName );
    }
}
