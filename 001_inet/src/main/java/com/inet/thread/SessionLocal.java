package com.inet.thread;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

/**
 * Storage for objects for any thread local used in data a session in general.
 *
 * <p>
 * This means that an instance of {@link SessionLocal} should be used for every data that was previously stored in a
 * {@link ThreadLocal} which user/session specific. This especially applies to security relevant data that need to be
 * transferred from a session to another session. Instances must be define as static member variable.
 * </p>
 *
 * <p>
 * It is also possible to use with the {@link BaseRunnableSession#getSessionValue(SessionLocal)} and
 * {@link BaseRunnableSession#setSessionValue(SessionLocal, Object)}.
 * </p>
 *
 */
public class SessionLocal<T> {

    /**
     * Each thread holds a Slot rather than the value itself. After restoreValues a session and a
     * thread share the same Slot and see each other's writes.
     */
    private ThreadLocal<Slot<T>> threadValues = new ThreadLocal<>();

    /**
     * Every constructed instance stays registered here. Copy, create, restore and remove all walk
     * this list.
     */
    private static final CopyOnWriteArrayList<SessionLocal<Object>> allSessionLocals = new CopyOnWriteArrayList<>();

    /**
     * Create an empty object.
     */
    public SessionLocal() {
        allSessionLocals.add((SessionLocal<Object>)(SessionLocal<?>)this);
    }

    private Slot<T> getOrCreateSlot() {
        Slot<T> slot = threadValues.get();
        if (slot == null) {
            slot = new Slot<>();
            threadValues.set(slot);
        }
        return slot;
    }

    /**
     * Sets the current value with a given name
     *
     * @param object the object to store
     */
    public void set(T object) {
        // Writes into the slot currently bound to the thread, which may belong to a restored
        // session.
        getOrCreateSlot().value = object;
    }


    /**
     * Get the sessionObj for the current class
     *
     * @return the object that should be last stored via setSessionObj
     */
    public final T get() {
        Slot<T> slot = threadValues.get();
        return slot == null ? null : slot.value;
    }


    /**
     * Remove all session values from the current thread.
     */
    public void removeThreadFromSession() {
        // Afterwards get returns null, and the next set creates a fresh slot not connected to any
        // session.
        threadValues.set(null);
    }

    /**
     * Drop the values of all threads by replacing the thread local.
     */
    public void clearInAllThreads() {
        // Every thread then sees null, while slots already captured in SessionValues keep their
        // values.
        threadValues = new ThreadLocal<>();
    }

    static SessionValues copyCurrentValues() {
        Map<SessionLocal<Object>, Slot<Object>> values = new HashMap<>();
        for (SessionLocal<Object> threadLocal : allSessionLocals) {
            // This also creates an empty slot on the calling thread when it has none.
            Slot<Object> sourceSlot = threadLocal.getOrCreateSlot();
            Slot<Object> destinationSlot;
            if (sourceSlot != null) {
                Object originalObject = sourceSlot.value;
                // A new Slot per key detaches the copy: later sets on the source thread do not
                // reach it. The values themselves are shared by reference.
                destinationSlot = new Slot<>();
                destinationSlot.value = originalObject;
            } else {
                destinationSlot = sourceSlot;
            }
            values.put(threadLocal, destinationSlot);
        }
        return new SessionValues(values);
    }

    static SessionValues createEmptyValues() {
        Map<SessionLocal<Object>, Slot<Object>> values = new HashMap<>();
        for (SessionLocal<Object> threadLocal : allSessionLocals) {
            // SessionLocals created after this call are missing from the map; setValue adds them
            // when needed.
            values.put(threadLocal, new Slot<>());
        }
        return new SessionValues(values);
    }


    static void restoreValues(SessionValues values) {
        for (Map.Entry<SessionLocal<Object>, Slot<Object>> e : values.values.entrySet()) {
            // Only keys present in the map are touched. All others keep the thread's current
            // value.
            e.getKey().threadValues.set(e.getValue());
        }
    }

    /**
     * Remove all {@link SessionLocal} values from the current thread.
     */
    public static void allRemoveThreadFromSession() {
        for (SessionLocal<Object> threadLocal : allSessionLocals) {
            threadLocal.removeThreadFromSession();
        }
        // Also unbinds the RunnableSession from the thread.
        SessionLocator.remove();
    }

    static class SessionValues {

        private final Map<SessionLocal<Object>, Slot<Object>> values;

        /**
         * The values of the session stored per SessionLocal
         *
         * @param values the values
         */
        private SessionValues(Map<SessionLocal<Object>, Slot<Object>> values) {
            this.values = values;
        }

        @SuppressWarnings("unchecked")
        <T> @Nullable T getValue(SessionLocal<T> holder) {
            Slot<Object> slot = values.get(holder);
            return slot == null ? null : (T)slot.value;
        }


        @SuppressWarnings("unchecked")
        <T> void setValue(SessionLocal<T> holder, @Nullable T value) {
            Slot<Object> sessionObject = values.get(holder);
            if (sessionObject == null) {
                sessionObject = new Slot<>();
                values.put((SessionLocal<Object>)(SessionLocal<?>)holder, sessionObject);
            }
            sessionObject.value = value;
        }

    }

    static class Slot<T> {
        private T value;

        @Override
        public String toString() {
            return value != null ? value.toString() : "<null>";
        }
    }

}
