package com.inet.thread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to locate the runnable session of a thread.
 *
 */
public class SessionLocator {

    private static final SessionLocator INSTANCE = new SessionLocator();

    private final ThreadLocal<RunnableSession> current = new ThreadLocal<>();

    /**
     * Get the current runnable session option. The session must always be available except, the thread was not
     * modified.
     *
     * @return the current {@link RunnableSession}
     * @throws IllegalStateException if no session is bound to the current thread
     */
    @Nonnull
    public static RunnableSession getCurrent() {
        return INSTANCE.requireSession();
    }

    /**
     * Checks if a session is bound to the current thread.
     *
     * @return true if there is a session, false if not
     */
    public static boolean exists() {
        // Lets callers test for a binding without the exception that getCurrent throws.
        return INSTANCE.current.get() != null;
    }

    @Nonnull
    private RunnableSession requireSession() {
        RunnableSession session = current.get();
        if (session == null) {
            throw new IllegalStateException("RunnableSession is null");
        }
        return session;
    }

    /**
     * Only for debugging use.
     *
     * @param t thread where we search the session
     * @return RunnableSession for given thread
     * @throws Exception ignore
     */
    @SuppressWarnings("JdkObsolete")
    public static @Nullable RunnableSession getViaReflektion(Thread t) throws Exception {
        // Reads another thread's value through internal ThreadLocal members. On runtimes with
        // strong module encapsulation, setAccessible fails unless java.base opens java.lang.
        Method localValuesMethod = ThreadLocal.class.getDeclaredMethod("getMap", Thread.class);//$NON-NLS-1$
        localValuesMethod.setAccessible(true);
        Object localValues = localValuesMethod.invoke(INSTANCE.current, t);
        // Returns null when the thread has no thread-local map or no entry for this session.
        if (localValues != null) {
            Method getEntryMethod = localValues.getClass().getDeclaredMethod("getEntry", ThreadLocal.class);//$NON-NLS-1$
            getEntryMethod.setAccessible(true);
            Object localEntry = getEntryMethod.invoke(localValues, INSTANCE.current);
            if (localEntry != null) {
                Field fieldValue = localEntry.getClass().getDeclaredField("value");//$NON-NLS-1$
                fieldValue.setAccessible(true);
                return (RunnableSession)fieldValue.get(localEntry);
            }
        }
        return null;
    }

    /**
     * Bind the current runnable session to this thread. To avoid problems in reference all runnableSessions should be
     * unset after use by {@link #remove()}.
     *
     * @param session bound to this thread
     * @throws IllegalArgumentException if the session is null
     */
    static void setCurrent(RunnableSession session) throws IllegalArgumentException {
        // Package-private; setThreadLocal is the path that binds a session.
        INSTANCE.bindSession(session);
    }

    private void bindSession(RunnableSession session) throws IllegalArgumentException {
        // Null is rejected here; use remove to unbind instead.
        if (session == null) {
            throw new IllegalArgumentException("RunnableSession is null");
        }
        current.set(session);
    }

    /**
     * Remove the session from the current thread.
     */
    static void remove() {
        INSTANCE.unbindSession();
    }

    private void unbindSession() {
        // Using remove rather than set(null) drops the entry from the thread's map.
        current.remove();
    }

    /**
     * method to set the runnableSession to the current thread.
     *
     * @param session the runnableSession to set to the thread
     * @deprecated use {@link RunnableSession#setThreadLocal()} instead
     */
    @Deprecated
    public static void putForCustomThread(RunnableSession session) {
        session.setThreadLocal();
    }

    /**
     * remove the current runnableSession to the current thread.
     *
     * @param session the runnableSession to set to the thread
     * @deprecated use {@link RunnableSession#resetThreadLocal()} instead
     */
    @Deprecated
    public static void removeForCustomThread(RunnableSession session) {
        session.resetThreadLocal();
    }

}
