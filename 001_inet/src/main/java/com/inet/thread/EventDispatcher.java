package com.inet.thread;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.logging.LogManager;
import com.inet.thread.timer.DefaultTimer;
import com.inet.thread.timer.DefaultTimerTask;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Dispatcher for events to a list of listeners.
 *
 * @param <LISTENER> the listener interface type
 */
public class EventDispatcher<LISTENER> {

    /**
     * Holds the listeners and the queue of pending events and runs the events one after another on the executor.
     *
     * @param <LISTENER> Listener
     */
    static class ListenerDispatch<LISTENER> implements ShutdownFinalizer {

        /**
         * True while a drain chain is scheduled or running. At most one chain exists, which keeps
         * events in order and one at a time.
         */
        private final AtomicBoolean running = new AtomicBoolean(false);

        /**
         * This queue is also the monitor for listener changes.
         */
        private final Queue<Runnable> pendingEvents = new ArrayDeque<>();

        /**
         * The array is replaced, never modified in place, so readers can iterate a snapshot
         * without the lock.
         */
        private LISTENER[] listeners = (LISTENER[])new Object[0];

        private final boolean runPrivileged;

        private final Executor executor;

        private long timeout;

        ListenerDispatch(boolean runPrivileged, Executor executor, long timeout) {
            this.runPrivileged = runPrivileged;
            this.executor = executor;
            this.timeout = timeout;
        }

        @Override
        public void onShutdown() {
            // Starts a drain if none is running, then waits roughly a second (1000 sleeps of 1 ms)
            // for pending events to finish. An interrupt ends the wait early.
            scheduleDrain();

            // some pending events could exists and we wait some milliseconds for the finalisation of this events
            int loops = 0;
            while (running.get() && loops < 1000) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    break;
                }
                loops++;
            }
        }

        void registerListener(LISTENER listener) {
            Objects.requireNonNull(listener, "listener must not be null");
            synchronized (pendingEvents) {
                int index = listeners.length;
                // Duplicates are kept, so a listener registered twice is called twice.
                listeners = Arrays.copyOf(listeners, index + 1);
                listeners[index] = listener;
            }
        }

        void unregisterListener(LISTENER listener) {
            synchronized (pendingEvents) {
                for (int i = 0; i < listeners.length; i++) {
                    // Matches by identity and removes only the first occurrence. An unknown
                    // listener leaves the array unchanged.
                    if (listeners[i] == listener) {
                        int index = listeners.length;
                        Object[] newListeners = new Object[index - 1];
                        System.arraycopy(listeners, 0, newListeners, 0, i);
                        System.arraycopy(listeners, i + 1, newListeners, i, newListeners.length - i);
                        listeners = (LISTENER[])newListeners;
                        break;
                    }
                }
            }
        }

        void dispatchEvent(Consumer<LISTENER> eventConsumer) {
            // Queued as one event that calls every listener registered at the time the event runs.
            dispatchEvent(() -> dispatchEventAndWait(eventConsumer));
        }

        void dispatchEventAndWait(Consumer<LISTENER> eventConsumer) {
            // Listeners added or removed while the loop runs do not affect this call.
            LISTENER[] currentListeners = listeners;
            for (LISTENER listener : currentListeners) {
                eventConsumer.accept(listener);
            }
        }

        void dispatchEvent(Runnable eventConsumer) {
            // The add and the compareAndSet happen under the same lock as the poll that clears
            // running. So an event added just as the queue empties still starts a new drain.
            synchronized (pendingEvents) {
                pendingEvents.add(eventConsumer);
                scheduleDrain();
            }
        }

        private void scheduleDrain() {
            if (running.compareAndSet(false, true)) {
                drainPending();
            }
        }

        private void drainPending() {
            Runnable runnable;
            synchronized (pendingEvents) {
                runnable = pendingEvents.poll();
                if (runnable == null) {
                    running.set(false);
                    return;
                }
            }

            // Each event runs on the executor, and the task then calls drainPending for the next
            // one. This keeps running true until the queue is empty.
            executor.execute(() -> {
                AccessController.doPrivileged((PrivilegedAction<Object>)() -> {
                    DefaultTimerTask timeoutTask = null;
                    try {
                        // A timeout of 0 or below, including the default -1, disables the
                        // interrupt.
                        if (timeout > 0) {
                            timeoutTask = new DefaultTimerTask() {
                                // Captured when the task is created, which happens on the worker
                                // thread, so the timer interrupts the event's own thread.
                                private Thread thread = Thread.currentThread();

                                @Override
                                public void runImpl() throws Throwable {
                                    // stop this thread on timeout only
                                    thread.interrupt();
                                    LogManager.getApplicationLogger().info("Timeout in Event: " + runnable);
                                }
                            };
                            DefaultTimer.getInstance().schedule(timeoutTask, timeout);
                        }
                        if (runPrivileged) {
                            try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
                                runnable.run();
                            }
                        } else {
                            runnable.run();
                        }
                    } catch (Throwable e) {
                        // Logged rather than rethrown, so one failing event does not stop the
                        // chain.
                        LogManager.getApplicationLogger().error("Exception in Event: ", e);
                    } finally {
                        // Cancelled so the interrupt cannot hit a later task on the same pool
                        // thread.
                        if (timeoutTask != null) {
                            timeoutTask.cancel();
                        }
                    }
                    return null;
                });

                // continue with the next pending event
                drainPending();
            });
        }
    }

    private final ListenerDispatch<LISTENER> dispatcher;

    /**
     * Create a dispatcher where the events run asynchronously one after another. The events are all running
     * <b>privileged</b> and pending events are <b>spooled</b> on shutdown of the server.<br>
     * Events are processed with the <b>ForkJoinPool</b>.
     */
    public EventDispatcher() {
        this(true, true);
    }

    /**
     * Create a dispatcher where the events run asynchronously one after another. Pending events are <b>spooled</b> on
     * shutdown of the server.
     * Events are processed with the <b>ForkJoinPool</b>.
     *
     * @param runPrivileged run the events privileged
     */
    public EventDispatcher(boolean runPrivileged) {
        this(runPrivileged, true);
    }

    /**
     * Create a dispatcher where the events run asynchronously one after another.
     * Events are processed with the <b>ForkJoinPool</b>.
     *
     * @param runPrivileged run the events privileged
     * @param cancelOnShutdown pending events are spooled on shutdown
     */
    public EventDispatcher(boolean runPrivileged, boolean cancelOnShutdown) {
        this(runPrivileged, cancelOnShutdown, ForkJoinPool.commonPool());
    }

    /**
     * Create a dispatcher where the events run asynchronously one after another.
     *
     * @param runPrivileged run the events privileged
     * @param cancelOnShutdown pending events are spooled on shutdown
     * @param executor the pool that is used to run this events.
     */
    public EventDispatcher(boolean runPrivileged, boolean cancelOnShutdown, Executor executor) {
        this(runPrivileged, cancelOnShutdown, executor, -1);
    }

    /**
     * Create a dispatcher where the events run asynchronously one after another.
     *
     * @param runPrivileged run the events privileged
     * @param cancelOnShutdown pending events are spooled on shutdown
     * @param executor the pool that is used to run this events.
     * @param timeout the timeout for the event. If timeout is reach the event is interrupted
     */
    public EventDispatcher(boolean runPrivileged, boolean cancelOnShutdown, Executor executor, long timeout) {
        dispatcher = new ListenerDispatch<>(runPrivileged, executor, timeout);

        // Registered so that onShutdown drains pending events before the server stops.
        if (cancelOnShutdown) {
            ShutdownManager.add(dispatcher);
        }
    }

    /**
     * adds a listener
     *
     * @param listener the listener
     */
    public void registerListener(LISTENER listener) {
        dispatcher.registerListener(listener);
    }


    /**
     * removes a listener
     *
     * @param listener the listener
     */
    public void unregisterListener(LISTENER listener) {
        dispatcher.unregisterListener(listener);
    }

    /**
     * Get the current registered listeners.
     *
     * @return the listener list
     */
    public List<LISTENER> getListeners() {
        // Returns a copy; changes to it do not affect registrations.
        return new ArrayList<>(Arrays.asList(dispatcher.listeners));
    }

    /**
     * Send an event to all listeners.
     *
     * @param eventConsumer that is called for all {@link #registerListener(Object) registered listeners}
     */
    public void dispatchEvent(Consumer<LISTENER> eventConsumer) {
        dispatcher.dispatchEvent(eventConsumer);
    }

    /**
     * Send an event to all listeners directly in the current thread and wait for this calls.
     *
     * @param eventConsumer that is called for all {@link #registerListener(Object) registered listeners}
     */
    public void dispatchEventAndWait(Consumer<LISTENER> eventConsumer) {
        // Runs synchronously on the caller's thread, bypassing the queue, the timeout and the
        // privileged scope.
        dispatcher.dispatchEventAndWait(eventConsumer);
    }

    /**
     * Add an internal event that is not dispatched to the listeners but runs in the same event dispatcher.
     *
     * @param eventRunnable that is called in the event dispatcher
     */
    public void dispatchEvent(Runnable eventRunnable) {
        dispatcher.dispatchEvent(eventRunnable);
    }

    /**
     * Remove the dispatcher from the ShutdownManager.
     */
    @Override
    protected void finalize() throws Throwable {
        // Drops the shutdown registration when this object is collected.
        ShutdownManager.remove(dispatcher);
    }
}
