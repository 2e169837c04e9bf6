/*
 * Starts the server in a child JVM and, inside that child, watches the parent so the child exits
 * together with it. start picks the role through isProcessStarterRunning, which looks for the
 * restart.exitcode system property that only a launched child receives. In the parent,
 * startSubProcess builds a java command line from this JVM's own arguments, default module options
 * and preference values, applies pending jar updates, starts the child with stdout and stderr
 * redirected, and waits. Exit code 100 relaunches the child, and any other code ends the parent
 * with that code. The static subProcess field is shared with a shutdown hook that closes the
 * child's stdin and waits for it to stop.
 */
package com.inet.process;

import com.inet.config.ConfigurationManager;
import com.inet.http.security.CombinedProvider;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.PreferencesUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.Logger;
import com.inet.logging.StartupLogger;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistenceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ProcessBuilder.Redirect;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The process starter, this is the static main class that starts the server in a sub process.
 */
public class ProcessStarter
{
    /**
     * When true, start prints the JVM arguments and returns false without spawning anything, so
     * the server runs in this process.
     */
    public static final boolean DEBUG = DebugUtils.DEBUG;

    /**
     * Passed to the child as -Drestart.exitcode=100; its presence marks the child role, and its
     * value matches the case 100 relaunch in startSubProcess.
     */
    public static final String RESTART_EXITCODE = "restart.exitcode";

    /**
     * Cached result of isProcessStarterRunning; null until the first call.
     */
    private static Boolean processStarterRunning;

    /**
     * Used both as the preference key read in getAppDataPath and as the system property name
     * passed to the child as -DAppDataPath=.
     */
    public static final String APP_DATA_PATH = "AppDataPath";

    /**
     * Name of the folder next to the jar whose files applyPendingUpdate copies over the installed
     * ones before each launch.
     */
    public static final String UPDATE_PATH = "pending-update";

    /**
     * The most recent child, assigned by the launcher thread after pb.start and read by the
     * shutdown hook; each restart replaces it.
     */
    private static Process subProcess = null;

    /**
     * Starter the server in a sub process.
     * @param mainClass main class to start server
     * @param args program arguments
     * @param config the preferences node
     * @param corePluginId the id of the core plugin
     * @return true if a sub process was started by this process
     */
    public static boolean start( Class<?> mainClass, String[] args, String config, @Nonnull
    String corePluginId )
    {
        CombinedProvider.getKeystoreType();
        if( DEBUG )
        {
            System.out.println( "Starting in debug mode: " + ManagementFactory.getRuntimeMXBean().getInputArguments() );
            // do not support in debug mode
            return false;
        }

        // Parent role: no restart.exitcode property is set in this JVM.
        if( !isProcessStarterRunning() )
        {
            // The launch runs on its own thread, so this returns at once and the hook below is
            // registered while the child may still be starting.
            startSubProcess( mainClass, args, config, corePluginId );

            Runtime.getRuntime().addShutdownHook( new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The field is read at shutdown time so the currently running child is
                        // stopped after restarts; if no child was assigned yet, the resulting
                        // exception is caught below and printed.
                        Process running = subProcess;
                        // close the stdin to let the subprocess stop
                        running.getOutputStream().close();

                        long start = System.currentTimeMillis();
                        // wait for shut down
                        running.waitFor( 60, TimeUnit.SECONDS );
                        int exitValue;
                        try
                        {
                            // exitValue throws IllegalThreadStateException while the child still
                            // runs, in which case the fixed value below is printed instead.
                            exitValue = running.exitValue();
                        }
                        catch( Exception e1 )
                        {
                            exitValue = 123456;
                        }
                        System.out.println( "Sub process stopped after: " + (System.currentTimeMillis() - start) + " ms with: " + exitValue );
                    }
                    catch( Throwable e )
                    {
                        e.printStackTrace( System.err );
                    }
                }
            } ) );
            return true;
        }
        else
        {
            // Child role: a monitor thread ends this process once the parent's pipe to our stdin
            // reaches end of stream.
            Thread thread = new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // read blocks until a byte arrives or returns -1 when the parent closes
                        // the pipe or dies; any bytes received are discarded.
                        while( System.in.read() != -1 )
                        {
                            Thread.sleep( 100 );
                        }
                    }
                    catch( Throwable e )
                    {
                        e.printStackTrace( System.err );
                    }
                    System.out.println( "Parent process terminated. Stopping myself!" );
                    System.exit( 0 );
                }
            }, "Server Starter Monitor" );
            thread.setPriority( Thread.MIN_PRIORITY );
            // Daemon so this thread does not by itself keep the child JVM alive.
            thread.setDaemon( true );
            thread.start();
            // Signal handler installation failures are only reported; the child keeps running
            // without them.
            try
            {
                TermSignalHandler.installTermHandler();
                MaintenanceSignals.installHandlers();
            }
            catch( Throwable e )
            {
                String msg = StringFunctions.getUserFriendlyErrorMessage( e );
                System.err.println( "The signal handler for restarting the sub-proces using SIGTERM is not available: " + msg );
            }
            // false tells the caller to continue starting the server in this process.
            return false;
        }
    }

    private static void startSubProcess( Class<?> mainClass, String[] args, String config, @Nonnull
    String corePluginId ) throws IllegalStateException
    {
        // The parent must not have initialized ConfigurationManager; if it has, the stack trace is
        // printed and the parent exits with 1.
        if( ConfigurationManager.ISINIT )
        {
            IllegalStateException stateException = null;
            if( stateException == null )
            {
                stateException = new IllegalStateException( "ConfigurationManager was initialized in starter process." );
            }
            stateException.printStackTrace( System.err );
            System.exit( 1 );
        }
        // Each launch, including each restart, runs on a new thread; after a restart call the old
        // thread reaches break and ends.
        new Thread( new Runnable()
        {
            @Override
            @SuppressFBWarnings(value = "COMMAND_INJECTION", justification = "No client parameter are used")
            public void run()
            {
                try
                {
                    final List<String> vmArgs = new ArrayList<String>();
                    // Uses the java executable of the JVM that is running now.
                    vmArgs.add( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java" );
                    RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
                    for( String arg : mxBean.getInputArguments() )
                    {
                        // The parent's own JVM input arguments are copied, except "exit", "abort"
                        // and any JDWP debug agent option.
                        switch( arg )
                        {
                            case "exit":
                            case "abort":
                                // no exit and abort sub process commands on top level of process starter
                                break;
                            default:
                                if( arg.startsWith( "-agentlib:jdwp=" ) )
                                {
                                    // disable debugging of main process. The processstarter will not terminate when
                                    // debugging finish, so the sub process cannot start by the debugging flag
                                }
                                else
                                {
                                    vmArgs.add( arg );
                                }
                                break;
                        }
                    }
                    
                    // Defaults are added after the copied arguments so that an option the parent
                    // already had, matched by prefix, is not added twice.
                    addDefaultJvmOptions( vmArgs );
                    vmArgs.add( "-Djava.class.path=" + mxBean.getClassPath() );
                    // the exitcode to start the subprocess again
                    vmArgs.add( "-D" + RESTART_EXITCODE + "=100" );

                    addPreferenceArguments( vmArgs, config, corePluginId );

                    // JVM options must come before the main class name; everything after it
                    // becomes program arguments.
                    vmArgs.add( mainClass.getName() );
                    vmArgs.addAll( Arrays.asList( args ) );

                    // Runs before pb.start so the new child loads the replaced jars; it runs again
                    // on every restart.
                    applyPendingUpdate();

                    ProcessBuilder pb = new ProcessBuilder( vmArgs );
                    pb.redirectOutput( getRedirect( System.out ) );

                    pb.redirectError( getRedirect( System.err ) );

                    final Process subProcess = pb.start();
                    ProcessStarter.subProcess = subProcess;

                    // Thirty seconds after the launch, the parent runs finalization and garbage
                    // collection once.
                    ForkJoinPool.commonPool().execute( () -> {
                        // start finalization after 30 secs to clean up memory
                        try
                        {
                            Thread.sleep( 30000 );
                            System.runFinalization();
                            System.gc();
                        }
                        catch( InterruptedException e )
                        {
                            // ignore interruption
                        }
                    } );

                    // Blocks this launcher thread until the child ends.
                    subProcess.waitFor();
                    System.out.println( "Sub process exit code was: " + subProcess.exitValue() );
                    switch( subProcess.exitValue() )
                    {
                        // 100 matches the value given in -Drestart.exitcode, so the child can
                        // request a fresh launch by exiting with it.
                        case 100:
                            // re-start the subprocess
                            startSubProcess( mainClass, args, config, corePluginId );
                            break;
                        default:
                            int exitValue = subProcess.exitValue();
                            // A negative exit code prints the full command line to stderr before
                            // the parent exits with that code.
                            if( exitValue < 0 )
                            {
                                // something abnormally happens
                                // debug output
                                System.err.println( "Sub process command line was: " + vmArgs );
                                System.err.flush();
                            }
                            System.exit( exitValue );
                    }
                }
                catch( Throwable e )
                {
                    // Any failure here is printed; the thread then ends without starting or
                    // exiting anything.
                    e.printStackTrace( System.err );
                }
            }
        } ).start();
    }

    /**
     * Adds heap size, locale, free-form VM arguments and the data path from the preferences node,
     * and only when file persistence is in use.
     */
    private static void addPreferenceArguments( final List<String> vmArgs, @Nullable
    String config, @Nonnull
    String corePluginId )
    {
        try
        {
            // only allow this parameters with a file persistence
            if( Persistence.isFilePersistence() )
            {
                Preferences prefs = getPreferences( config );
                if( prefs != null )
                {
                    String maxHeapMemory = prefs.get( "vm.maxHeapMemory", null );
                    if( maxHeapMemory != null && !maxHeapMemory.isEmpty() )
                    {
                        try
                        {
                            // Parsing only validates the value: "512" becomes -Xmx512m, while "2g"
                            // fails, is printed and adds nothing.
                            Integer.parseInt( maxHeapMemory );
                            vmArgs.add( "-Xmx" + maxHeapMemory + "m" );
                        }
                        catch( Throwable e )
                        {
                            // something is wrong with the max memory string
                            // ignore it
                            e.printStackTrace( System.err );
                        }
                    }

                    String userLanguage = prefs.get( "vm.user.language", null );
                    if( userLanguage != null && !userLanguage.isEmpty() )
                    {
                        vmArgs.add( "-Duser.language=" + userLanguage );
                    }
                    String userCountry = prefs.get( "vm.user.country", null );
                    if( userCountry != null && !userCountry.isEmpty() )
                    {
                        vmArgs.add( "-Duser.country=" + userCountry );
                    }
                    //get additional vm arguments if existent
                    String vmArguments = prefs.get( "vm.arguments", null );
                    if( vmArguments != null && !vmArguments.isEmpty() )
                    {
                        // Splits on runs of whitespace, so "-Xss2m  -Dfoo=bar" yields two separate
                        // arguments.
                        String[] split = vmArguments.split( "\\s+" );
                        for( String arg : split )
                        {
                            vmArgs.add( arg );
                        }
                    }
                    if( Persistence.isFilePersistence() )
                    {
                        vmArgs.add( "-D" + APP_DATA_PATH + "=" + getAppDataPath( corePluginId, prefs, new StartupLogger() ) );
                    }
                }
            }
        }
        catch( Throwable e )
        {
            // Any failure stops adding further options; those already added stay in the list.
            e.printStackTrace( System.err );
        }
    }

    /**
     * Each option is added only if no existing argument starts with its test prefix, so a parent
     * value for the same module or flag is kept.
     */
    private static void addDefaultJvmOptions( final List<String> vmArgs )
    {
        addJvmOptionIfMissing( vmArgs, "-XX:+IgnoreUnrecognizedVMOptions", "-XX:+IgnoreUnrecognizedVMOptions" );
        // allow some reflection operation on the java.base module
        addJvmOptionIfMissing( vmArgs, "--add-opens=java.base/java.net=ALL-UNNAMED", "--add-opens=java.base/java.net=" );
        addJvmOptionIfMissing( vmArgs, "--add-opens=java.base/jdk.internal.vm=ALL-UNNAMED", "--add-opens=java.base/jdk.internal.vm=" );
        // allow native calls without warning
        addJvmOptionIfMissing( vmArgs, "--enable-native-access=ALL-UNNAMED", "--enable-native-access=" );
    }

    private static void addJvmOptionIfMissing( final List<String> vmArgs, String option, String test )
    {
        for( String arg : vmArgs )
        {
            if( arg.startsWith( test ) )
            {
                return;
            }
        }
        vmArgs.add( option );
    }

    /**
     * reads the AppDataPath of the given preferences
     *
     * @param corePluginId the id of the core plugin
     * @param prefs
     * @param logger
     * @return the AppDataPath
     */
    public static @Nonnull
    String getAppDataPath( @Nonnull
    String corePluginId, @Nonnull
    Preferences prefs, @Nonnull
    Logger logger ) throws IOException
    {
        // The stored AppDataPath may be null; the factory receives it with the scope "User" or
        // "System", taken from the node type, and the node name, and its persistence folder is
        // returned as a string.
        String appDataPath = prefs.get( APP_DATA_PATH, null );

        FilePersistenceFactory factory = new FilePersistenceFactory( corePluginId, prefs.isUserNode() ? "User" : "System", prefs.name(), appDataPath, logger );
        File persistenceFolder = factory.getPersistenceFolder();
        return persistenceFolder.toString();
    }

    /**
     * Create a preferences node from a config string. The config have the form "System/<node>" or "User/<node>".
     *
     * @param config as "System/<node>" or "User/<node>"
     * @return the selected node or null if not found
     */
    public static @Nullable
    Preferences getPreferences( @Nullable
    String config )
    {
        // The clearreports.config system property overrides the argument. The string is split at
        // the first slash: "System/default" selects node "default" under
        // /com/inet/report/config/cc of the system root, and any root name other than System,
        // ignoring case, selects the user root. Returns null when there is no slash, when the node
        // does not exist, or on any exception.
        try
        {
            // check for override
            String clearReportsConfig = System.getProperty( "clearreports.config" );
            if( clearReportsConfig != null )
            {
                config = clearReportsConfig;
            }

            if( config == null )
            {
                return null;
            }
            config = config.trim();
            int pos = config.indexOf( '/' );
            if( pos < 0 )
            {
                return null;
            }
            String rootName = config.substring( 0, pos );
            String nodeName = config.substring( pos + 1 );

            Preferences rootPrefs;
            if( rootName.equalsIgnoreCase( "System" ) )
            {
                rootPrefs = PreferencesUtils.systemRoot();
            }
            else
            {
                rootPrefs = PreferencesUtils.userRoot();
            }

            // sync before reading picks up changes stored by other processes.
            rootPrefs.sync();

            // create path to the root presentation of clear reports
            Preferences prefRoot = rootPrefs.node( "/com/inet/report/config/cc" );
            prefRoot.sync();

            // Checked first because node() would create a missing node.
            if( !prefRoot.nodeExists( nodeName ) )
            {
                return null;
            }

            Preferences pref = prefRoot.node( nodeName );
            pref.sync();

            return pref;
        }
        catch( Throwable t )
        {
            t.printStackTrace( System.err );
        }
        return null;
    }

    /**
     * Access the destination of the output stream behind the filtered one.
     *
     * @param fo the filtered output stream
     * @return a redirection
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private static @Nonnull
    Redirect getRedirect( FilterOutputStream fo )
    {
        // If stdout or stderr already goes to a file, the child appends to the same file;
        // otherwise it inherits the parent's stream.
        String path = getRedirectFilePath( fo );
        return path == null ? Redirect.INHERIT : Redirect.appendTo( new File( path ) );
    }

    private static @Nullable
    String getRedirectFilePath( FilterOutputStream fo )
    {
        try
        {
            // Reads the wrapped stream through reflection; on newer JDKs this needs
            // java.base/java.io opened, and failing that the catch below prints a hint and returns
            // null.
            Field fOut = FilterOutputStream.class.getDeclaredField( "out" );
            fOut.setAccessible( true );

            while( true )
            {
                // Unwraps nested FilterOutputStream layers, such as a PrintStream, until a file
                // stream or another stream type is reached.
                OutputStream o = (OutputStream)fOut.get( fo );
                if( o instanceof FilterOutputStream )
                {
                    fo = (FilterOutputStream)o; // recursive descend if wrapped
                }
                else if( o instanceof FileOutputStream )
                {
                    // extract the file path
                    Field fPath = FileOutputStream.class.getDeclaredField( "path" );
                    fPath.setAccessible( true );
                    return (String)fPath.get( o );
                }
                else
                {
                    // Any other stream type means there is no file to redirect to, so the caller
                    // inherits.
                    break;
                }
            }
            // No path to return (no redirection to a file)
            return null;
        }
        catch( Throwable e )
        {
            System.out.println( "Possible redirection of stdout and stderr to a file cannot be detected. Add the following command line parameters if you need the redirection: '--add-opens java.base/java.io=ALL-UNNAMED'" );
            return null;
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private static void applyPendingUpdate()
    {
        try
        {
            // Updates are applied only when this class was loaded from a jar; the jar's folder is
            // the target.
            File jarFile = IOFunctions.getFile( ProcessStarter.class.getProtectionDomain().getCodeSource().getLocation() );
            if( !jarFile.getName().endsWith( ".jar" ) )
            {
                return;
            }
            jarFile = jarFile.getParentFile();

            File updatePath = new File( jarFile, UPDATE_PATH );
            File[] files = updatePath.listFiles();
            // listFiles returns null when the update folder does not exist.
            if( files == null )
            {
                return;
            }
            System.out.println( "Update directory found: " + updatePath );

            for( File updateFile : files )
            {
                File destination = new File( jarFile, updateFile.getName() );
                // Only files whose name matches an existing file in the jar folder are copied over
                // it; the others are just deleted.
                if( destination.exists() )
                {
                    System.out.println( "Update found: " + updateFile );
                    try( FileInputStream in = new FileInputStream( updateFile ); FileOutputStream out = new FileOutputStream( destination ) )
                    {
                        in.transferTo( out );
                    }
                    // Keeps the update file's timestamp on the replaced file.
                    destination.setLastModified( updateFile.lastModified() );
                }
                // Every update file is deleted, whether it was copied or not.
                updateFile.delete();

            }
            // File.delete removes the folder only if it is empty.
            updatePath.delete();
        }
        catch( Throwable e )
        {
            // Errors are printed and the launch continues.
            e.printStackTrace( System.err );
        }
    }

    /**
     * True only when restart.exitcode is set and parses as an integer; the result is cached after
     * the first call.
     */
    public static boolean isProcessStarterRunning()
    {
        if( processStarterRunning == null )
        {
            try
            {
                // the exitcode is only non null if the subprocess runs
                Integer.parseInt( System.getProperty( RESTART_EXITCODE ) );
                // A missing property makes parseInt(null) throw NumberFormatException, which the
                // catch turns into FALSE.
                processStarterRunning = Boolean.TRUE;
            }
            catch( Throwable e )
            {
                processStarterRunning = Boolean.FALSE;
            }

        }
        return processStarterRunning.booleanValue();
    }

}
