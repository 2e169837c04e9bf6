/*
 * Runs the registered VetoPower extensions on one background daemon thread, lowest priority first,
 * and waits for each returned semaphore before asking the next. Progress is published through
 * volatile fields and a concurrent set, which other threads read through the getters. getInstance
 * creates the single instance lazily. It starts the thread on the first call made while the plugin
 * manager is in the INIT state, and calls before that start nothing. After each veto, and once
 * more with null after the last, every ServerPluginManagerListener gets vetoFinished.
 */
package com.inet.plugin.veto;

import com.inet.classloader.I18nMessages;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.plugin.ServerPluginManagerListener;

import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Checks the {@link VetoPower} extensions one after the other once the plugins are initialized. While a veto runs the
 * server is not fully available. The {@link ServerPluginManagerListener}s are told when a veto ends, and with null when
 * all vetoes ended.
 */
public class VetoManager
{
    /**
     * The messages of the veto handling.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.plugin.veto.i18n.VetoMessages", VetoManager.class );

    private static VetoManager       instance;

    /**
     * Concurrent set because the check thread adds to it while other threads read it through
     * isAlreadyProcessed; types match by identity, as VetoType does not override equals.
     */
    private final Set<VetoType>      processed = ConcurrentHashMap.newKeySet();

    private volatile boolean         started;

    private volatile boolean         finished;

    private volatile VetoType        currentType;

    /**
     * Non-null only while the check thread is blocked in join on this semaphore.
     */
    private volatile VetoSemaphore   currentVeto;

    /**
     * Get the instance. The first call after the plugin manager is initialized starts the check of the vetoes.
     * 
     * @return the only instance
     */
    public static @Nonnull VetoManager getInstance()
    {
        VetoManager manager;
        synchronized( VetoManager.class )
        {
            if( instance == null )
            {
                instance = new VetoManager();
            }
            manager = instance;
        }
        // Called outside the class lock; startIfInitialized locks the instance itself, and the
        // started flag keeps a second thread from being launched.
        manager.startIfInitialized();
        return manager;
    }

    private synchronized void startIfInitialized()
    {
        // Before INIT the method returns without setting started, so a later getInstance can still
        // start the check.
        if( started || ServerPluginManager.getInstance().getState() != ServerPluginManagerState.INIT )
        {
            return;
        }
        started = true;
        Thread thread = new Thread( this::checkVetoes, "Veto check" );
        // Daemon, so a veto that never completes does not keep the JVM from exiting.
        thread.setDaemon( true );
        thread.start();
    }

    /**
     * Runs each veto and waits until it ends.
     */
    private void checkVetoes()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        List<VetoPower> powers = spm.get( VetoPower.class );
        // Sorts the returned list in place, lowest priority first; List.sort is stable, so equal
        // priorities keep the plugin manager's order. Example: priorities 20, 5 and 10 run as 5,
        // 10, 20.
        powers.sort( Comparator.comparingInt( power -> power.getType().getPriority() ) );
        for( VetoPower power : powers )
        {
            VetoType type = power.getType();
            currentType = type;
            try
            {
                VetoSemaphore veto = power.checkForVeto();
                if( veto != null )
                {
                    currentVeto = veto;
                    // Blocks until the extension completes the semaphore; an exceptional
                    // completion makes join throw, and that is logged below like any other
                    // failure.
                    veto.join();
                }
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( th );
            }
            // Also reached after a failure, so a throwing veto still counts as processed and the
            // loop moves on; cleared before the set update and the event so listeners see no stale
            // status.
            currentVeto = null;
            processed.add( type );
            fireVetoFinished( spm, type );
        }
        currentType = null;
        // Set before the null event, so listeners that ask isCurrentlyVetoed already get false.
        finished = true;
        fireVetoFinished( spm, null );
    }

    private static void fireVetoFinished( ServerPluginManager spm, @Nullable VetoType type )
    {
        // Each listener is guarded on its own, so one failing listener stops neither the others
        // nor the veto loop.
        for( ServerPluginManagerListener listener : spm.get( ServerPluginManagerListener.class ) )
        {
            try
            {
                listener.vetoFinished( type );
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( th );
            }
        }
    }

    /**
     * @param type the kind of veto
     * @return true if the veto of this kind has ended
     */
    public boolean isAlreadyProcessed( @Nonnull VetoType type )
    {
        return processed.contains( type );
    }

    /**
     * @return true until all vetoes have ended
     */
    public boolean isCurrentlyVetoed()
    {
        // Also true before the check thread has started.
        return !finished;
    }

    /**
     * @return the kind of the veto that is checked now or null
     */
    public @Nullable VetoType getCurrentType()
    {
        return currentType;
    }

    /**
     * @return the state of the running veto or null
     */
    public @Nullable VetoStatus getCurrentVeto()
    {
        return currentVeto;
    }
}
