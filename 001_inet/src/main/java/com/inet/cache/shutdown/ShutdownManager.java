package com.inet.cache.shutdown;

import com.inet.logging.LogManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.SuppressFBWarnings;

/**
 * Manager for shutdowns to finish work that takes more time or should be done
 * in an direct order.<br>
 * Call {@link #add} to add a finalizer to the shutdown manager. This added
 * finalizer should be removed via {@link #remove(ShutdownFinalizer)} if the
 * finalizer is no longer needed to not be called.
 *
 */
public class ShutdownManager
{

    /** init of shutdown handler */
    static
    {
        // Runs once, when the class is initialized. If shutdown has already begun the hook cannot
        // be registered, and that case is ignored without logging.
        try
        {
            Runtime.getRuntime().addShutdownHook( new ShutdownHookThread() );
        }
        catch( IllegalStateException ex )
        {
            if( !"Shutdown in progress".equals( ex.getMessage() ) )
            {
                LogManager.getConfigLogger().error( ex );
            }
        }
        catch( Throwable ex )
        {
            LogManager.getConfigLogger().error( ex );
        }
    }

    /** Handler that executes all classes before shutdown */
    private static class ShutdownHookThread extends Thread
    {

        /**
         * Create a thread.
         */
        ShutdownHookThread()
        {
            super( "ShutdownHook" );
        }

        @Override
        public void run()
        {
            // Set before any file or finalizer work, so code run by the finalizers already sees
            // isShutDownInProgress() as true.
            shutdownInProgress = true;
            deleteFilesOnShutdown();
            ArrayList<ShutdownFinalizer> list;
            synchronized( finalizers )
            {
                // Copied under the lock so finalizers may call add or remove while they run
                // without changing the list being walked.
                list = new ArrayList<>( finalizers.keySet() );
            }
            // sort elements by order
            Collections.sort( list );
            for( ShutdownFinalizer c : list )
            {
                // A failing finalizer is reported on System.err and in the log, and the remaining
                // finalizers still run.
                try
                {
                    c.onShutdown();
                }
                catch( Throwable ex )
                {
                    ex.printStackTrace( System.err );
                    LogManager.getConfigLogger().error( ex );
                }
            }
            // Second pass retries files whose deletion failed before the finalizers ran, and
            // deletes paths the finalizers marked.
            deleteFilesOnShutdown();
        }

        /**
         * Delete the marked files and remove every successfully deleted file from the list.
         */
        private void deleteFilesOnShutdown()
        {
            synchronized( filesToDeleteOnShutdown )
            {
                Iterator<String> it = filesToDeleteOnShutdown.iterator();
                while( it.hasNext() )
                {
                    String path = it.next();
                    // Paths that fail to delete stay in the set for the next pass.
                    if( new File( path ).delete() )
                    {
                        it.remove();
                    }
                }
            }
        }
    }

    /** List of finalizers to call on shutdown */
    private static final Map<ShutdownFinalizer, Object> finalizers = new HashMap<>();

    /** Paths of the files to delete on shutdown */
    private static final HashSet<String> filesToDeleteOnShutdown = new HashSet<>();

    /** was the 'shutdown' signal send? */
    private static volatile boolean shutdownInProgress;

    /**
     * Add a shutdown finalizer.
     *
     * @param finalizer finalizer instance.
     */
    public static void add( ShutdownFinalizer finalizer )
    {
        synchronized( finalizers )
        {
            // The map serves as a set, so adding the same finalizer twice keeps one entry and it
            // runs once.
            finalizers.put( finalizer, null );
        }
    }

    /**
     * Remove a shutdown finalizer.
     *
     * @param finalizer finalizer instance.
     */
    public static void remove( ShutdownFinalizer finalizer )
    {
        synchronized( finalizers )
        {
            finalizers.remove( finalizer );
        }
    }

    /**
     * Mark a file to delete on shutdown.
     *
     * @param file to delete
     */
    public static void deleteOnShutdown( File file )
    {
        deleteOnShutdown( file.getPath() );
    }

    /**
     * Mark a file to delete on shutdown.
     *
     * @param path to delete
     */
    public static void deleteOnShutdown( String path )
    {
        synchronized( filesToDeleteOnShutdown )
        {
            filesToDeleteOnShutdown.add( path );
        }
    }

    /**
     * Remove a file from the 'delete on shutdown' list and delete it immediately.
     *
     * @param file to delete
     */
    public static void delete( File file )
    {
        synchronized( filesToDeleteOnShutdown )
        {
            // The path is unmarked before the delete, and the file is deleted even if it was never
            // marked. The result of delete is ignored.
            filesToDeleteOnShutdown.remove( file.getPath() );
        }
        file.delete();
    }

    /**
     * Remove a file from the 'delete on shutdown' list and delete it immediately.
     *
     * @param path to delete
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public static void delete( String path )
    {
        delete( new File( path ) );
    }

    /**
     * Check if the shutdown process is in progress.
     *
     * @return true, if the shutdown process is in progress
     */
    public static boolean isShutDownInProgress()
    {
        return shutdownInProgress;
    }

}
