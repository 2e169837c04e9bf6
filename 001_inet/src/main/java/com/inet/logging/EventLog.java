package com.inet.logging;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.id.GUID;
import com.inet.persistence.EventLogPersistence;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.EventDispatcher;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocator;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Log events for information, analysis or transparency. Each EventLog has a name, usually derived from a plugin ID or component.
 *
 * @param <EVENT> An Enum type
 */
public class EventLog<EVENT extends Enum<?>>
{

    /**
     * One instance per name for the lifetime of the server; no entry is ever removed.
     */
    private static final ConcurrentHashMap<@Nonnull String, EventLog<?>> instances = new ConcurrentHashMap<>();

    /**
     * Becomes true once the plugin manager reports that initialisation has finished. It is never
     * reset, so later calls skip that check.
     */
    private static boolean initFinished;

    /**
     * Set by closeAll and never reset.
     */
    private static boolean closed;

    @Nonnull
    private final String name;

    private final EventDispatcher<EventLog<?>> dispatcher =
        new EventDispatcher<>( false, true, Executors.newVirtualThreadPerTaskExecutor() );

    /**
     * Created lazily on the first write and set back to null by closeAll.
     */
    private EventLogPersistence persistence;

    static
    {
        // Registered once when the class is loaded, so every event log is closed at server
        // shutdown.
        ShutdownManager.add( new ShutdownFinalizer()
        {
            @Override
            public void onShutdown()
            {
                EventLog.closeAll();
            }

            @Override
            public int order()
            {
                return 100;
            }
        } );
    }

    /**
     * Create an event log with the given name (usually derived from an plugin ID or component), if necessary. The instances are
     * stored for the lifetime of the server.
     *
     * @param name the name of the event log
     * @param <EVENT> an Enum type
     * @return the event log reference
     */
    public static @Nonnull <EVENT extends Enum<?>> EventLog<EVENT> register(@Nonnull String name)
    {
        // The cast is unchecked. Registering the same name with different enum types returns the
        // same instance.
        return (EventLog<EVENT>)instances.computeIfAbsent( name, s -> new EventLog<>( s ) );
    }

    /**
     * Close all event logs files.
     */
    public static void closeAll()
    {
        // mark as closed
        closed = true;
        // closed is set before the loop, so isClosed already reports true while the files are
        // still being closed.
        for( EventLog<?> eventLog : instances.values() )
        {
            EventLogPersistence p = eventLog.persistence;
            // The field is cleared before close, so a failing close leaves no reference to the
            // persistence. Each failure is logged and the loop goes on with the next log.
            eventLog.persistence = null;
            try
            {
                if( p != null )
                {
                    p.close();
                }
            }
            catch( Exception e )
            {
                LogManager.getConfigLogger().error( e );
            }
        }
    }

    /**
     * Check whether the environment is shut down.
     *
     * @return True, if shutdown is in progress or finished.
     */
    public static boolean isClosed()
    {
        return closed;
    }

    /**
     * Get the names of registered systems.
     *
     * @return the names
     */
    public static @Nonnull HashSet<@Nonnull String> getNames()
    {
        // Returns a copy, so later registrations do not change the returned set.
        return new HashSet<>( instances.keySet() );
    }

    private EventLog(@Nonnull String name)
    {
        Objects.requireNonNull( name );
        this.name = name;
        // Each event log is the only listener of its own private dispatcher, so every dispatched
        // event reaches this instance's write.
        dispatcher.registerListener( this );
    }

    /**
     * Log an event with the name used to register.
     *
     * @param event the event
     * @param message text message or null
     * @param data the data of the event or null
     * @param additionalEntries additional columns
     */
    @SuppressWarnings("null")
    public void log( @Nonnull EVENT event, @Nullable String message, @Nullable String data, Object... additionalEntries )
    {
        /*
         * The UserManager is only used after the plugin initialization has finished.
         */
        UserAccount currentUser = null;
        try
        {
            if( initFinished )
            {
                currentUser = UserManager.getInstance().getCurrentUserAccount();
            }
            else
            {
                // Until initialisation has finished, the user manager is not asked and the event
                // is logged without a user.
                initFinished = ServerPluginManager.getInstance().isInitFinish();
                if( initFinished )
                {
                    currentUser = UserManager.getInstance().getCurrentUserAccount();
                }
            }
            // For the privileged account, the user is taken from the current session instead. If
            // that gives no ID or the privileged account again, the event is logged without a
            // user.
            if( currentUser != null && currentUser.getID() == UserManager.PRIVILEGED_ACCOUNT_ID )
            {
                // privileged account: look up the account of the current session instead
                currentUser = null;
                BaseRunnableSession baseSession = null;
                if( SessionLocator.exists() )
                {
                    RunnableSession session = SessionLocator.getCurrent();
                    if( session instanceof BaseRunnableSession )
                    {
                        baseSession = (BaseRunnableSession)session;
                    }
                }
                UserManager userManager = UserManager.getInstance();
                GUID accountID = userManager.getCurrentUserAccountID( baseSession );
                if( accountID != null && accountID != UserManager.PRIVILEGED_ACCOUNT_ID )
                {
                    currentUser = userManager.getUserAccount( accountID );
                }
            }
        }
        catch (Throwable th)
        {
            // something is wrong with UserManager/PluginManager, log without user
            currentUser = null;
        }
        // A failure in the user lookup above only drops the user; the event itself is still
        // logged.
        log( event, currentUser, message, data, additionalEntries );
    }

    /**
     * Log an event with the name used to register.
     *
     * @param event the event
     * @param user the current user or null
     * @param message text message or null
     * @param data the data of the event or null
     * @param additionalEntries additional columns
     */
    public void log( @Nonnull EVENT event, @Nullable UserAccount user, @Nullable String message, @Nullable String data,
                     Object... additionalEntries )
    {
        EventData eventData = new EventData();
        // The timestamp is taken when log is called, not when the dispatcher writes the entry.
        eventData.timeMillis = System.currentTimeMillis();
        eventData.account = user;
        eventData.event = event.name();
        eventData.message = message;
        eventData.data = data;
        // The varargs array is stored as passed, without a copy.
        eventData.extraColumns = additionalEntries;
        dispatcher.dispatchEvent( listener -> listener.write( eventData ) );
    }

    private void write( @Nonnull EventData data )
    {
        // lazy instantiation
        try
        {
            if( persistence == null )
            {
                // Before initialisation has finished, waits at most 100 × 100 ms = 10 seconds for
                // the core plugin ID, then opens the persistence anyway.
                if( !initFinished )
                {
                    // wait for the core plugin
                    int counter = 0;
                    while( counter < 100 && ServerPluginManager.getInstance().getCorePluginId() == null )
                    {
                        Thread.sleep( 100 );
                        counter++;
                    }
                }
                persistence = Persistence.getRecoveryEnabledInstance().getEventLogPersistence( name );
            }
            persistence.write( data );
        }
        catch( Throwable e )
        {
            // Any failure, including an interrupted wait, is logged and this event is dropped.
            LogManager.getConfigLogger().error( e );
        }
    }

    /**
     * Main event entry containing all data for persisting.
     *
     */
    public static class EventData
    {

        private long timeMillis;

        private UserAccount account;

        private String event;

        private String message;

        private String data;

        private Object[] extraColumns;

        /**
         * @return the time of the event
         * @see System#currentTimeMillis()
         */
        public long getTimeMillis()
        {
            return timeMillis;
        }

        /**
         * @return the account which causes the event or null
         */
        public UserAccount getAccount()
        {
            return account;
        }

        /**
         * @return the event type as string
         */
        public String getEvent()
        {
            return event;
        }

        /**
         * @return text information or null
         */
        public String getMessage()
        {
            return message;
        }

        /**
         * @return the data of the event as string or null
         */
        public String getData()
        {
            return data;
        }

        /**
         * @return additional columns
         */
        public Object[] getExtraColumns()
        {
            return extraColumns;
        }
    }

}
