package com.inet.thread;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;
import com.inet.logging.LogID;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The interface which add access to {@link SessionLocator current session}.<br>
 * <b>Warning:</b> Setting a user per thread reset all previously stored objects on that thread.
 * <p>
 * For details: see {@link RunnableSession}
 * </p>
 */
public class BaseRunnableSession implements RunnableSession {
    /** the custom ID for the current session */
    protected String logID;

    private SessionLocal.SessionValues sessionValues;

    /** The consumed cpu time on this thread (or sub-threads) current session. */
    private long cpuTime;

    /**
     * Create the session from the current settings.
     */
    public BaseRunnableSession() {
        // Snapshots the creating thread's log ID and SessionLocal values, so a pool thread can
        // take them over later through setThreadLocal.
        copyThreadLocal();
    }

    /**
     * Instancing a RunnableSession with a new Userstate.
     *
     * @param accountID the user account for this session
     */
    public BaseRunnableSession(GUID accountID) {
        logID = LogID.getID();
        // Starts with one empty slot per SessionLocal, so nothing is carried over from the
        // creating thread. It is assigned before this is handed out below, so getSessionValue and
        // setSessionValue already work.
        sessionValues = SessionLocal.createEmptyValues();
        UserManager.getInstance().setCurrentUserAccountID(this, accountID);
        LoginProcessor loginProcessor;
        // The login processor is looked up while the account's scope is active. It is bound to
        // this session only after the scope has closed.
        try (UserAccountScope scope = UserAccountScope.create(accountID)) {
            loginProcessor = LoginProcessor.getCurrent();
        }
        LoginProcessor.setCurrent(this, loginProcessor);
    }

    /**
     * Read the session values from current thread local.
     */
    protected void copyThreadLocal() {
        logID = LogID.getID();
        sessionValues = SessionLocal.copyCurrentValues();
    }

    /**
     * Set session specific values
     * <p>
     * {@inheritDoc}
     */
    @Override
    public void setThreadLocal() {
        // Restoring hands this session's own slots to the thread, so later SessionLocal.set calls
        // on the thread show up in getSessionValue.
        SessionLocator.setCurrent(this);
        LogID.setID(logID);
        SessionLocal.restoreValues(sessionValues);
    }

    /**
     * Reset the thread local properties all back to previous session. This must only be used if a current session was
     * restored before.
     */
    @Override
    public void resetThreadLocal() {
        // Clears every SessionLocal and the SessionLocator binding on this thread. The log ID
        // stays as set.
        SessionLocal.allRemoveThreadFromSession();
    }

    /**
     * Get the sessionObj for the current class
     *
     * @param key the key to receive the object stored in that session via {@link #setSessionValue(SessionLocal, Object)}
     * @return the object that should be last stored via setSessionObj
     * @param <T> The type of the Object
     */
    public <T> T getSessionValue(SessionLocal<T> key) {
        // Returns null if the key was never set, or if it was created after this session's values
        // were taken.
        return sessionValues.getValue(key);
    }

    /**
     * Sets the current value with a given name
     *
     * @param key the object to identify the object to store
     * @param value the object to store
     * @param <T> The type of the Object
     */
    public <T> void setSessionValue(SessionLocal<T> key, T value) {
        sessionValues.setValue(key, value);
    }

    @Override
    public void addCpuTime(long addedTime) {
        this.cpuTime += addedTime;
    }

    @Override
    public long getConsumedCpuTime() {
        return cpuTime;
    }
}
