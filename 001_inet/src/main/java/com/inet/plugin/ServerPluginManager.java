package com.inet.plugin;

import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.classloader.BaseLocator;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.error.ErrorCode;
import com.inet.globalbanner.GlobalBanner;
import com.inet.globalbanner.GlobalBannerManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StartupLogger;
import com.inet.logging.SystemEventLog;
import com.inet.persistence.MaintenanceMode;
import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.PersistenceResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.VirtualFile;
import com.inet.plugin.help.HelpProvider;
import com.inet.plugin.veto.VetoManager;
import com.inet.process.ProcessStarter;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.net.URLClassLoader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The plugin manager is responsible for the initialization of the plugins used
 * to register for extension points.
 */
public class ServerPluginManager
{

    /**
     * If DEBUG is true, {@link #get(Class)} checks that no dynamic extensions exist for the requested type.
     */
    public static final boolean          DEBUG                  = DebugUtils.DEBUG;

    /**
     * Represents the different states of manager.
     */
    public enum ServerPluginManagerState
    {
        /**
         * The state before the {@link ServerPluginManager#init(String)} method is called.
         */
        PRE_INIT,

        /**
         * The state when the {@link ServerPluginManager#init(String)} method is executed. CoreServerPlugin#preInit is
         * executed in the state. This state is short lived.
         */
        REGISTER,

        /**
         * The state when all plugins have call registerExtension and were initialized.
         */
        INIT,

        /**
         * The state when the plugins server part is no longer running after a reset.
         */
        RESET
    }

    /**
     * The cause for a plugin not being loaded.
     * 
     */
    public enum PluginLoadFailCause
    {
        /**
         * the plugin was filtered by the plugin filter, see
         * {@link ServerPluginManager#setPluginFilter(PluginFilter)}
         */
        FILTER,

        /**
         * The plugin was disabled with a configuration property.
         */
        DISABLED,

        /**
         * A dependency of the plugin has not the required version.
         */
        VERSION,

        /**
         * A required dependency is missing, or is inactive.
         */
        DEPENDENCY
    }

    /**
     * Maps plugin id to description for every plugin found, including filtered, deactivated and
     * failed ones. The manager moves from PRE_INIT through REGISTER to INIT, and after a reset
     * from RESET back to INIT.
     */
    private Map<String, ServerPluginDescription> pluginDescriptions     = new HashMap<String, ServerPluginDescription>();

    /**
     * Before init this is the live key set of pluginDescriptions, so every added description
     * counts as loaded. startInit and uninstall replace it with a sorted TreeSet copy; after that,
     * removing an id deactivates the plugin but keeps its description. The TreeSet makes reset,
     * restart, registration and init walk the plugins in alphabetical id order.
     */
    private Set<String>                          activePluginIds        = pluginDescriptions.keySet();

    /**
     * Values are either the Throwable a plugin failed with or a PluginLoadFailCause. The map must
     * be concurrent because loadPlugins records failures from parallel threads.
     */
    private Map<String, Object>                  pluginLoadErrors       = new ConcurrentHashMap<String, Object>();

    /** The list of extensions registered. */
    private final ConcurrentHashMap<Class<?>, List<?>> extensions           = new ConcurrentHashMap<Class<?>, List<?>>();

    /** The list of pending extensions. */
    private final ConcurrentHashMap<Class<?>, List<?>> pendingExtensions    = new ConcurrentHashMap<Class<?>, List<?>>();

    private ServerPluginManagerState             state                  = ServerPluginManagerState.PRE_INIT;

    /**
     * Set only when a plugin init throws an Error.
     */
    private Throwable                            initError;

    private File                                 tempDir;

    /** True if a temp dir was created in the user specific directory. False if the standard temp dir was used. */
    private boolean                              userTempDirUsed;

    /**
     * Null means the "plugins" child of the base directory.
     */
    private ResourceFile                         pluginDir;

    /**
     * Cached once the core plugin id is known.
     */
    private List<ResourceFile>                   pluginDirs;

    private ResourceFile                         translationsDir;

    /**
     * The core plugin is never filtered or deactivated.
     */
    private String                               corePluginId;

    private Properties                           startProperties;

    private PluginFilter                         pluginFilter;

    /**
     * Consumed and cleared by the next activation check.
     */
    private Map<String, Boolean>                 activatedOverride;

    /**
     * Set after all plugin inits ran, even when some failed with an Exception.
     */
    private boolean                              initFinished;

    private static ServerPluginManager           instance;

    /**
     * Cache the information if the Servlet API is available in the VM.
     */
    public static final boolean                  IS_SERVLET_API;
    static
    {
        // On shutdown the manager is reset only if an instance exists. reset itself ignores a
        // manager that was never initialized or is already reset.
        ShutdownManager.add(new ShutdownFinalizer()
        {
            @Override
            public void onShutdown()
            {
                if( instance != null )
                {
                    instance.reset();
                }
            }

            @Override
            public int order()
            {
                return -1000000;
            }
        });

        // IS_SERVLET_API is true only if both the Jakarta Servlet and the Jakarta WebSocket class
        // can be loaded.
        boolean servletAPI = false;
        try
        {
            Class.forName( "jakarta.servlet.http.HttpSessionListener" );
            Class.forName( "jakarta.websocket.DeploymentException" );
            servletAPI = true;
        }
        catch( ClassNotFoundException ex )
        {
            servletAPI = false;
        }
        IS_SERVLET_API = servletAPI;
        // create class before thread cpu time measurement to not measure the initial loading time
        ThreadUtils.getCpuTime();
    }

    /**
     * @return the only instance of this class
     */
    public static ServerPluginManager getInstance()
    {
        if( instance == null )
        {
            /* thread-safe (double-check idiom) singleton initialization */
            synchronized( ServerPluginManager.class )
            {
                if( instance == null )
                {
                    instance = new ServerPluginManager();
                }
            }
        }
        return instance;
    }

    /**
     * internal consturtor
     */
    protected ServerPluginManager()
    {
    }

    /**
     * Resets this instance to the state before the init call. Calls all plugins are resetted and then removed. Extensions
     * are no longer part of this plugin manger.
     * 
     * @see ServerPlugin#reset()
     */
    public void reset()
    {
        // the manager can only be resetted one time
        if( state == ServerPluginManagerState.PRE_INIT || state == ServerPluginManagerState.RESET )
        {
            // reset acts only after an init, and at most once until the next restart. The shutdown
            // finalizer relies on this when reset was already called.
            return;
        }

        // prepare a user scope for the initiator of the reset
        String id = ServerPluginManager.getInstance().getStartProperties().getProperty( "initiator.id" );
        // A user scope is created only when the initiator.id start property parses to a GUID.
        GUID guid = GUID.valueOf( id );
        if( guid != null )
        {
            UserAccountScope.create( guid );
        }

        LogManager.getConfigLogger().info( "Reset plugins" );
        // The state becomes RESET before any plugin reset runs. Lookups such as get therefore
        // still work inside ServerPlugin.reset, and a second reset call returns early.
        state = ServerPluginManagerState.RESET;
        if( activePluginIds != null )
        {
            // Each plugin reset is isolated: a failure is logged and the remaining plugins are
            // still reset.
            for( String id1 : activePluginIds )
            {
                try
                {
                    ServerPlugin plugin = pluginDescriptions.get( id1 ).getServerPlugin();
                    if( plugin != null )
                    {
                        plugin.reset();
                    }
                }
                catch( Throwable e )
                {
                    LogManager.getConfigLogger().error( e );
                }
            }
        }

        SystemEventLog.ServerStopped.log();
    }

    /** Restarts all active plugins after a reset. */
    private void restart()
    {

        SystemEventLog.ServerRestarted.log();
        // The state is INIT again before the plugins restart, so their lookups work.
        state = ServerPluginManagerState.INIT;

        if( activePluginIds != null )
        {
            LogManager.getConfigLogger().info( "Restart plugins" );
            for( String id1 : activePluginIds )
            {
                try
                {
                    pluginDescriptions.get( id1 ).getServerPlugin().restart();
                }
                catch( Throwable e )
                {
                    LogManager.getConfigLogger().error( e );
                    // An Error stops the remaining restarts and puts the state back to RESET, so a
                    // later init call tries the restart again. Other failures are logged and
                    // skipped.
                    if( e instanceof Error )
                    {
                        state = ServerPluginManagerState.RESET;
                        throw (Error)e;
                    }
                }
            }
        }

    }

    /**
     * Add the extensions for an extension point class. The interfaceClass identifies the extension point (the interface)
     * and the instance is the implementation. Multiple classes can extend the same class. If a named extension is
     * registered twice with the same name an IllegalArgumentException will be thrown.
     * 
     * @param <T> interface type of the extension
     * @param interfaceClass interface class filter to find the possible extension points
     * @param instance the extension registered
     * @throws IllegalStateException if the plugin manager is already in INIT state.
     */
    public <T> void register( Class<T> interfaceClass, T instance )
    {
        // Register extensions only in the pre-init or register-phase
        if( state == ServerPluginManagerState.INIT )
        {
            // Registration is rejected only in INIT; PRE_INIT, REGISTER and RESET accept it.
            throw new IllegalStateException( state.toString() + getDiagnostic() );
        }
        if( interfaceClass == HelpProvider.class )
        {
            // HelpProviders are collected by registerHelp through a HelpProviderContainer instead.
            throw new IllegalArgumentException( "Use registerHelp phase to register a HelpProvider" );
        }

        // New extensions go to pendingExtensions, not to extensions. They become visible only
        // after mergePendingExtensions.
        List<T> list = (List<T>)pendingExtensions.get( interfaceClass );
        if( list == null )
        {
            list = new ArrayList<T>();
            pendingExtensions.put( interfaceClass, list );
        }
        else if( NamedExtension.class.isAssignableFrom( interfaceClass ) )
        {
            // The duplicate-name check compares only with extensions still pending for this type,
            // and only when one is already pending. The first pending instance is never checked.
            String name = ((NamedExtension)instance).getExtensionName();
            // get registered extension of same type
            Optional<T> sameType = list.stream()
                                            // filter same name
                                            .filter( t -> name.equals( ((NamedExtension)t).getExtensionName() ) )
                                            // return first
                                            .findFirst();

            // Duplicate name
            if( sameType.isPresent() )
            {
                throw new IllegalArgumentException( "Cannot register duplicate name '" + name + "' for extension type " + interfaceClass );
            }
        }
        list.add( instance );

        String interfaceName = interfaceClass.getName();
        String implName = instance.getClass().getName();
        LogManager.getConfigLogger().debug( "  - " + interfaceName + ": " + implName );
    }

    /**
     * Get all extensions for an extension point class. During the INIT phase no further registration is allowed.
     * 
     * @param <T> interface type of the extension
     * @param interfaceClass interface class of the extension points
     * @return a copy of the list of extensions
     */
    public <T> @Nonnull List<@Nonnull T> get( @Nonnull Class<? super T> interfaceClass )
    {
        // In DEBUG mode, a type that also has dynamic extensions is refused, because this list
        // holds only the static extensions.
        if( DEBUG )
        {
            List<?> list = DynamicExtensionManager.getInstance().getDynamicExtensions( interfaceClass );
            if( list != null )
            {
                throw new IllegalStateException( interfaceClass + " has also dynamic extensions. Use the DynamicExtensionManager.\n" + list );
            }
        }
        return getExtensionsChecked( interfaceClass );
    }

    /**
     * The implementation for {@link #get(Class)} but without the DEBUG check.
     *
     * @param <T> interface type of the extension
     * @param interfaceClass interface class of the extension points
     * @return a copy of the list of extensions
     */
    @SuppressWarnings( "unchecked" )
    <T> @Nonnull List<T> getExtensionsChecked( @Nonnull Class<? super T> interfaceClass )
    {
        // Lookups are allowed only in INIT and RESET. Before that, the exception carries initError
        // as cause when an init has failed.
        if( state != ServerPluginManagerState.INIT && state != ServerPluginManagerState.RESET )
        {
            throw new IllegalStateException( state.toString() + getDiagnostic(), initError );
        }
        return copyExtensions( interfaceClass );
    }

    /**
     * Provides a copy of pluginInstanceList. Especially used to copy after DynamicExtension are moved back to
     * pluginInstanceList.
     * 
     * @param interfaceClass interface class of the extension
     * @param <T> interface type of the extension
     * @return an actual copy of the list of extensions
     */
    @SuppressWarnings( "unchecked" )
    <T> @Nonnull List<T> copyExtensions( @Nonnull Class<? super T> interfaceClass )
    {
        List<T> extensions = (List<T>)this.extensions.get( interfaceClass );
        // This is always a fresh list, empty when nothing is registered. Callers may modify it
        // without touching the registry.
        List<T> list = extensions != null ? new ArrayList<>( extensions ) : new ArrayList<>();
        if( LogManager.getConfigLogger().isDebug() )
        {
            LogManager.getConfigLogger().debug( "get extensions for: " + interfaceClass.getName() + " (" + list.size() + ")" );
        }
        return list;
    }

    /**
     * Returns the single implementation for an extension point class. If no instance or more than one instance is
     * registered an IllegalStateException will be thrown.
     * 
     * @param <T> interface type of the extension
     * @param interfaceClass interface class filter of extension implementations
     * @return the singe instance
     * @throws IllegalStateException If not one and only one instance is found
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nonnull T getSingleInstance( Class<T> interfaceClass ) throws IllegalStateException
    {
        if( state != ServerPluginManagerState.INIT && state != ServerPluginManagerState.RESET )
        {
            throw new IllegalStateException( state.toString() + getDiagnostic(), initError );
        }
        List<T> list = (List<T>)extensions.get( interfaceClass );
        // Zero and several instances both throw. The message lists the class and code source of
        // each instance, to help find a plugin that is installed twice.
        if( list == null || list.size() != 1 )
        {
            StringBuilder message = new StringBuilder( "Instance count for " + interfaceClass + " is: " );
            if( list != null && list.size() != 0 )
            {
                message.append( list.size() );
                message.append( "\nIt seems that there is a duplicate plugin:" );
                message.append( describeClassLoaders( list ) );
            }
            else
            {
                message.append( "0\nIt seems that a plugin is missing." );
            }
            throw new IllegalStateException( message.toString() );
        }
        if( LogManager.getConfigLogger().isDebug() )
        {
            LogManager.getConfigLogger().debug( "get extension for: " + interfaceClass.getName() );
        }
        return list.get( 0 );
    }

    /**
     * Builds one line per instance with its class and, when known, the location of its code
     * source. It is returned as a StringBuilder and appended by string concatenation.
     */
    @Nonnull
    private static <T> Object describeClassLoaders( @Nullable List<T> list )
    {
        StringBuilder message = new StringBuilder();
        if( list != null )
        {
            for( T t : list )
            {
                message.append( "\n\t" );
                message.append( t.getClass() );
                CodeSource cs = t.getClass().getProtectionDomain().getCodeSource();
                if( cs != null )
                {
                    message.append( " -> " );
                    message.append( cs.getLocation() );
                }
            }
        }
        return message;
    }

    /**
     * Returns the implementation for an extension point class with a given name. If no instance has the given name an
     * IllegalStateException will be thrown, or the default instance is returned if useDefault is true.
     * 
     * @param <T> interface of the extension
     * @param interfaceClass interface class filter for extension implementations.
     * @param instanceKey the name of the implementation provide by NamedExtension#getExtensionName
     * @param useDefault use the default instance if no instance with the given name was found
     * @return the singe instance
     * @throws IllegalStateException if no instance is registered. Or if useDefault is false and the
     *             instance could not be found by key
     * @see NamedExtension#getExtensionName()
     */
    public <T extends NamedExtension> @Nonnull T getSingleInstanceByName( @Nonnull Class<? super T> interfaceClass, @Nullable String instanceKey, boolean useDefault ) throws IllegalStateException
    {
        List<@Nonnull T> list = get( interfaceClass );
        return getNamedExtension( list, interfaceClass, instanceKey, useDefault );
    }

    /**
     * Return one element from the list by a names.
     *
     * @param list the list to search inside
     * @param interfaceClass the searched class
     * @param instanceKey the id of the searched element
     * @param useDefault use the first element if no matching element exists
     * @param <T> the type of expected instance.
     * @return the instance found, or the first element if useDefault is true
     * @throws IllegalStateException if no matching extension was found and no default can be used
     */
    static <T extends NamedExtension> @Nonnull T getNamedExtension( List<@Nonnull T> list, @Nonnull Class<? super T> interfaceClass, @Nullable String instanceKey, boolean useDefault )
    {
        // The first match in list order wins. A null instanceKey never matches, so with useDefault
        // it yields the first element.
        for( NamedExtension instance : list )
        {
            if( instance.getExtensionName().equals( instanceKey ) )
            {
                //noinspection unchecked
                return (T)instance;
            }
        }
        if( !useDefault )
        {
            throw new IllegalStateException( "No extension with name '" + instanceKey + "' found for type '" + interfaceClass + "'" );
        }
        // Even with useDefault, an empty list throws.
        if( list.size() > 0 )
        {
            NamedExtension instance = list.get( 0 );
            if( LogManager.getConfigLogger().isDebug() )
            {
                LogManager.getConfigLogger().debug( "No extension with name '" + instanceKey + "' found for type '" + interfaceClass + "', returning default instance with name '" +
                    instance.getExtensionName() + "'" );
            }
            //noinspection unchecked
            return (T)instance;
        }
        throw new IllegalStateException( "There is no extension registered for type '" + interfaceClass + "'" );
    }

    /**
     * Returns the implementation for an extension point class with a given name or null if no instance exists.
     * 
     * @param <T> interface of the extension
     * @param interfaceClass interface class filter for extension implementations.
     * @param instanceKey the name of a single implementation provide by NamedExtension#getExtensionName
     * @return the first instance with the given name or null if the instance is not found.
     * @see NamedExtension#getExtensionName()
     * @throws IllegalStateException if the plugin manager is not in INIT or RESET state.
     */
    @SuppressWarnings( "unchecked" )
    public <T extends NamedExtension> @Nullable T getOptionalInstanceByName( @Nonnull Class<? super T> interfaceClass, @Nonnull String instanceKey )
    {
        if( state != ServerPluginManagerState.INIT && state != ServerPluginManagerState.RESET )
        {
            throw new IllegalStateException( state.toString() + getDiagnostic(), initError );
        }
        // No list for the type and no matching name both give null.
        List<NamedExtension> list = (List<NamedExtension>)extensions.get( interfaceClass );
        T result = null;
        if( list != null )
        {
            for( NamedExtension instance : list )
            {
                if( instance.getExtensionName().equals( instanceKey ) )
                {
                    result = (T)instance;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the single implementation for an extension point class. Return null if no instance is registered.
     * 
     * @param <T> interface of the extension
     * @param interfaceClass interface class filter of extension implementations
     * @return the singe instance or null
     * @throws IllegalStateException If more than one instance is found
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nullable T getOptionalInstance( Class<T> interfaceClass ) throws IllegalStateException
    {
        if( state != ServerPluginManagerState.INIT && state != ServerPluginManagerState.RESET )
        {
            throw new IllegalStateException( state.toString() + getDiagnostic(), initError );
        }
        List<T> list = (List<T>)extensions.get( interfaceClass );
        if( list == null )
        {
            LogManager.getConfigLogger().debug( "got no extension for: " + interfaceClass.getName() );
            return null;
        }
        if( list.size() == 1 )
        {
            if( LogManager.getConfigLogger().isDebug() )
            {
                LogManager.getConfigLogger().debug( "get extension for: " + interfaceClass.getName() );
            }
            return list.get( 0 );
        }
        if( list.size() > 1 )
        {
            throw new IllegalStateException( "Instance count: " + list.size() + describeClassLoaders( list ) );
        }
        // A registered but empty list counts as no extension.
        LogManager.getConfigLogger().debug( "got no extension for: " + interfaceClass.getName() );
        return null;
    }

    /**
     * Any failure reading the property, such as a SecurityException, yields "<Unknown>". An unset
     * property yields null.
     */
    private static String getPropertySafe( String property )
    {
        try
        {
            return System.getProperty( property );
        }
        catch( Throwable t )
        {
            // may be not allowed in a ServletContainer
            return "<Unknown>";
        }
    }

    /**
     * Does nothing unless info logging is enabled. The configuration properties are added only at
     * debug level.
     */
    private static void logSystemInfo( Logger logger )
    {
        if( !logger.isInfo() )
        {
            return;
        }
        logger.info( "Operating system name:               " + getPropertySafe( "os.name" ) + " " + getPropertySafe( "os.version" ) + " (" + getPropertySafe( "os.arch" ) + ")" ); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        logger.info( "OS patch:                            " + getPropertySafe( "sun.os.patch.level" ) ); //$NON-NLS-1$
        logger.info( "CPU:                                 " + getPropertySafe( "sun.cpu.isalist" ) ); //$NON-NLS-1$
        logger.info( "Available Processors:                " + Runtime.getRuntime().availableProcessors() ); //$NON-NLS-1$
        logger.info( "Java Runtime Environment vendor:     " + getPropertySafe( "java.vendor" ) );
        logger.info( "Java Runtime Environment version:    " + getPropertySafe( "java.version" ) );
        logger.info( "Java Virtual Machine name:           " + getPropertySafe( "java.vm.name" ) );
        logger.info( "Java Virtual Machine version:        " + getPropertySafe( "java.vm.version" ) );
        logger.info( "Java Virtual Machine info:           " + getPropertySafe( "java.vm.info" ) );
        logger.info( "Java class format version:           " + getPropertySafe( "java.class.version" ) );
        logger.info( "Java class path:                     " + getPropertySafe( "java.class.path" ) );
        logger.info( "Java library path:                   " + getPropertySafe( "java.library.path" ) );
        logger.info( "Java default temp dir:               " + getPropertySafe( "java.io.tmpdir" ) ); //$NON-NLS-1$
        logger.info( "Java extension directory:            " + getPropertySafe( "java.ext.dirs" ) );
        // Converted from bytes to MB, e.g. 4294967296 bytes / 1024 / 1024 = 4096 MB.
        logger.info( "Maximum memory:                      " + (Runtime.getRuntime().maxMemory() / 1024 / 1024) + " MB" );
        logger.info( "File encoding:                       " + getPropertySafe( "file.encoding" ) );
        logger.info( "AWT headless property:               " + getPropertySafe( "java.awt.headless" ) );

        logger.info( "User's account name:                 " + getPropertySafe( "user.name" ) ); //$NON-NLS-1$
        logger.info( "User's region:                       " + getPropertySafe( "user.region" ) ); //$NON-NLS-1$
        logger.info( "User's timezone:                     " + getPropertySafe( "user.timezone" ) ); //$NON-NLS-1$
        logger.info( "Default locale:                      " + Locale.getDefault().toString() );
        logger.info( "User's home directory:               " + getPropertySafe( "user.home" ) );
        logger.info( "User's current working directory:    " + getPropertySafe( "user.dir" ) );
        logger.info( "Current time:                        " + Calendar.getInstance().getTime() ); //$NON-NLS-1$

        Configuration configuration = ConfigurationManager.getInstance().getCurrent();
        String scopeName = ConfigurationManager.getScopeName( configuration.getScope() );

        StringBuilder config = new StringBuilder( "Current configuration (scope/name):  " ); //$NON-NLS-1$
        config.append( scopeName );
        config.append( '/' );
        config.append( configuration.getName() );
        // The account name is appended only for the user scope, e.g. "user/default (User:
        // builduser )".
        if( scopeName.equalsIgnoreCase( "user" ) )
        {
            config.append( " (User: " );
            config.append( getPropertySafe( "user.name" ) );
            config.append( " )" );
        }
        logger.info( config.toString() );
        if( logger.isDebug() )
        {
            logger.debug( StringFunctions.listProperties( configuration.getProperties(), "global config" ) );
        }
    }

    /**
     * Add a plugin that is found inside the class path. This method must be called before init was called. This method
     * cannot be used to add an archive plugins.
     *
     * @param className name of the class (which is derived from ServerPlugin) to be added
     * @return true if the class was added successfully
     */
    public boolean addExtractedPlugin( @Nonnull String className )
    {
        // Only allowed in PRE_INIT, so that the plugin still passes the activation and dependency
        // checks of startInit.
        if( state != ServerPluginManagerState.PRE_INIT )
        {
            LogManager.getConfigLogger().warn( "Plugin " + className + " cannot be added because plugin manager is already in: " + state );
            return false;
        }
        try
        {
            Class<?> cls = Class.forName( className );
            // Classes loaded by a DependencyClassLoader belong to archive plugins and are refused.
            if( cls.getClassLoader() instanceof DependencyClassLoader )
            {
                LogManager.getConfigLogger().warn( "Plugin " + className + " cannot be added because it was loaded by: " + cls.getClassLoader() );
                return false;
            }
            // Any failure, including a class that is not a ServerPlugin or has no no-argument
            // constructor, only logs and returns false. A description with an existing id replaces
            // the previous one.
            ServerPluginDescription description = ServerPluginDescription.create( (ServerPlugin)cls.getDeclaredConstructor().newInstance(), null );
            pluginDescriptions.put( description.getId(), description );
            LogManager.getConfigLogger().debug( "Extracted plugin was added: " + className );
            return true;
        }
        catch( Throwable ex )
        {
            LogManager.getConfigLogger().error( "Plugin was not added: " + className );
            return false;
        }
    }

    /**
     * Initialize the plugin manager.
     *
     * @param generalDescriptions generalDescriptions of parameter-less plugins
     */
    public void init( @Nullable ServerPluginDescription... generalDescriptions )
    {
        startInit( null, generalDescriptions );
    }

    /**
     * @param corePluginId the id of the plugin that provides the core functionality of the server, mostly it is inetcore
     *            but this can be overwritten for professional server runtimes of 3rd parties.
     * @deprecated use {@link #init(ServerPluginDescription...)} or use {@link #setCorePluginId(String)} before
     */
    @Deprecated
    public void init( @Nullable String corePluginId )
    {
        startInit( corePluginId, (ServerPluginDescription[])null );
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    private void startInit( String corePluginId, ServerPluginDescription... generalDescriptions )
    {
        // Only the state switch is synchronized. A second caller during REGISTER returns at once
        // without waiting for the first to finish. A call after INIT throws, and a call after
        // reset restarts the plugins instead of reading the directories again.
        synchronized( this )
        {
            switch( state )
            {
                case PRE_INIT:
                    state = ServerPluginManagerState.REGISTER;
                    break;
                case REGISTER:
                    return;
                case INIT:
                    throw new IllegalStateException( state.toString() + getDiagnostic() );
                case RESET:
                    // Start the Service
                    restart();
                    return;
                default:
                    break;
            }
        }
        // a CoreServerPlugin given as first description is pre-initialized first
        ServerPluginDescription generalDescription = generalDescriptions != null && generalDescriptions.length > 0 ? generalDescriptions[0] : null;
        // Only a CoreServerPlugin given as first description gets preInit, and it runs before any
        // directory is read.
        if( generalDescription != null && generalDescription.getServerPlugin() instanceof CoreServerPlugin )
        {
            this.corePluginId = (corePluginId == null ? generalDescription.getId() : corePluginId);
            CoreServerPlugin coreProvider = (CoreServerPlugin)generalDescription.getServerPlugin();
            coreProvider.preInit( generalDescription );
        }
        LogManager.getConfigLogger();

        ServerPluginDescription coreInternal;
        try
        {
            coreInternal = ServerPluginDescription.create( new InetcoreServerPlugin(), getClass().getClassLoader() );
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }

        // extern transferred general provider is primary
        if( generalDescription == null )
        {
            generalDescription = coreInternal;
        }
        // An explicit corePluginId wins. Otherwise the first given description names the core
        // plugin, or the built-in core when none is given.
        this.corePluginId = (corePluginId == null ? generalDescription.getId() : corePluginId);

        // resolve the local host name in the background
        ForkJoinPool.commonPool().execute( () -> AccessController.doPrivileged( (PrivilegedAction)() -> {
            NetworkFunctions.getCanonicalLocalHostName();
            return null;
        } ) );
        // corePluginId is set by now, so this list includes the persistence plugin directory and
        // gets cached.
        List<ResourceFile> pluginDirs = getPluginDirs();

        // initialize the ConfigurationManager early
        ConfigurationManager.getInstance();

        Logger configLogger = LogManager.getConfigLogger();
        // log the system information in the background
        ForkJoinPool.commonPool().execute( () -> logSystemInfo( LogManager.getConfigLogger() ) );

        String version = generalDescription.getVersionString();
        configLogger.info( "Starting initialization of application with ID '" + this.corePluginId + "' and version " + version + " from location " + generalDescription.getLocation() );

        // Directories are merged in getPluginDirs order. An archive in a later directory replaces
        // one with the same id from an earlier directory unless the earlier one has a strictly
        // higher version; with equal versions the later one wins.
        ArrayList<File> duplicates = null;
        for( ResourceFile pluginDir : pluginDirs )
        {
            Map<String, ServerPluginDescription> pluginDescriptionsExt = loadDirectory( pluginDir );
            // combine to existing Map and find duplicates
            for( Map.Entry<String, ServerPluginDescription> e : pluginDescriptionsExt.entrySet() )
            {
                ServerPluginDescription previous = pluginDescriptions.put( e.getKey(), e.getValue() );
                if( previous != null )
                {
                    // A replacement that declares an inetcore version is only accepted if the
                    // built-in core version starts with it, e.g. a declared "23.4" accepts a core
                    // of "23.4.12". Otherwise the previous description stays in place.
                    String coreVersion = e.getValue().getDependencyVersion( "inetcore" );
                    if( !StringFunctions.isEmpty( coreVersion ) && !coreInternal.getVersionString().startsWith( coreVersion ) )
                    {
                        // the incompatible update must not replace the previous one
                        pluginDescriptions.put( e.getKey(), previous );
                        // Only a lower-versioned archive is queued for deletion; an incompatible
                        // archive with a higher version stays on disk and is only logged.
                        if( previous.getVersion().isHigherThan( e.getValue().getVersion() ) )
                        {
                            File pluginArchive = new File( e.getValue().getLocation().getAbsolutePath() );
                            LogManager.getConfigLogger().info( "Conflict with duplicate plugin. Delete older version: " + e.getValue().getVersion() + " - " + pluginArchive );
                            if( duplicates == null )
                            {
                                duplicates = new ArrayList<File>();
                            }
                            duplicates.add( pluginArchive );
                        }
                        else
                        {
                            LogManager.getConfigLogger().error( "Updated plugin '" + e.getKey() + "' " + e.getValue().getVersionString() + " is not compatible with the application version " + coreInternal.getVersionString() );
                        }
                    }
                    else if( previous.getVersion().isHigherThan( e.getValue().getVersion() ) )
                    {
                        // The new archive is older, so the previous description is restored and
                        // the new file is queued for deletion. When the new one is equal or
                        // higher, the put above has already replaced the previous one and nothing
                        // is deleted.
                        pluginDescriptions.put( e.getKey(), previous );
                        File pluginArchive = new File( e.getValue().getLocation().getAbsolutePath() );
                        LogManager.getConfigLogger().info( "Conflict with duplicate plugin. Delete older version: " + e.getValue().getVersion() + " - " + pluginArchive );
                        if( duplicates == null )
                        {
                            duplicates = new ArrayList<File>();
                        }
                        duplicates.add( pluginArchive );
                    }
                }
            }
        }

        // add internal plugins if they not be part of the list
        if( generalDescriptions != null )
        {
            for( ServerPluginDescription pd : generalDescriptions )
            {
                if( pd != null )
                {
                    pluginDescriptions.put( pd.getId(), pd );
                }
            }
        }
        // Descriptions passed to init replace loaded ones with the same id. The built-in core
        // description is put last, so it always replaces any archive using its id; a passed core
        // description with that id is kept, because its plugin got the preInit call.
        pluginDescriptions.put( coreInternal.getId(), coreInternal.getId().equals( generalDescription.getId() ) ? generalDescription : coreInternal );
        // From here on the active set is a copy, so the checks below can drop plugins without
        // losing their descriptions.
        activePluginIds = new TreeSet<String>( pluginDescriptions.keySet() );

        ForkJoinPool.commonPool().execute( () -> SystemEventLog.ServerStarted.log( version ) );

        // verify constraints, activation and dependencies
        checkInitConstraints();
        // The order matters. Filtering and activation must remove plugins before dependencies are
        // checked, package dependencies need the final active set, and plugin classes are loaded
        // only after their class loaders know their dependency packages.
        checkActivatedPlugins();
        checkDependencies( true );

        resolvePackageDependencies();

        loadPlugins();

        registerHelp();

        mergePendingExtensions();

        // non CoreServerPlugins register their extensions in the REGISTER state
        Iterator<String> iterator = activePluginIds.iterator();
        while( iterator.hasNext() )
        {
            String id = iterator.next();
            ServerPluginDescription pd = pluginDescriptions.get( id );
            configLogger.info( "Registering extensions of '" + pd.getId() + "' (" + pd.getVersionString() + ")" );
            try
            {
                // The state is still REGISTER, so register accepts these extensions and parks them
                // in pendingExtensions until the merge below.
                pd.getServerPlugin().registerExtension( this );

                mergePendingExtensions();
            }
            catch( Throwable ex )
            {
                reportPluginFailure( pd, ex );
                iterator.remove();

                // ensure that we do not start with errors in the core
                if( Objects.equals( id, this.corePluginId ) )
                {
                    // A failing core plugin aborts initialization with the state left at REGISTER;
                    // other failing plugins are dropped and startup continues.
                    ErrorCode.throwAny( ex );
                }
            }
            // Clearing here also discards whatever a failed plugin registered before it threw,
            // because the merge above was skipped for it. After a successful plugin the merge has
            // already emptied the map.
            pendingExtensions.clear();
        }

        // Registered only when no plugin provided one. register still works here because the state
        // is still REGISTER.
        if( extensions.get( ApplicationDescription.class ) == null )
        {
            // internal plugins do not have an application description, register a fallback
            register( ApplicationDescription.class, new InetApplicationDescription() );
            mergePendingExtensions();
        }

        // allowed to register dynamic extensions
        state = ServerPluginManagerState.INIT;

        // Listeners and every plugin init below already run in the INIT state. They can look up
        // extensions but can no longer register them.
        fireManagerEvent( null, false );

        DynamicExtensionManager.getInstance().pluginManagerInitialized();

        // initPluginsInOrder removes each description from this copy when it visits it, so every
        // plugin is initialized at most once and pre-init cycles end. Only active plugins are in
        // the copy, so pre-init ids of inactive plugins are skipped.
        Map<String, ServerPluginDescription> pluginsDescriptionsCopy = new HashMap<>();
        for( String id : activePluginIds )
        {
            pluginsDescriptionsCopy.put( id, pluginDescriptions.get( id ) );
        }
        initPluginsInOrder( new ArrayList<>( activePluginIds ), pluginsDescriptionsCopy );

        // now all plugins are initialized
        initFinished = true;

        fireManagerEvent( null, true );

        // ensure that the VetoManager is started, that detect Vetos
        VetoManager.getInstance();

        // Fallback temp directories are already cleared while being created, so only the per-user
        // directory is left to this background clean-up.
        if( userTempDirUsed )
        {
            // first delete old temp 
            ForkJoinPool.commonPool().execute( () -> {
                @SuppressWarnings( "unchecked" )
                Void success = (Void)AccessController.doPrivileged( (PrivilegedAction)() -> {
                    clearOldJarCache( tempDir, true, LogManager.getConfigLogger() );
                    return null;
                } );
            } );
        }

        // delete duplicate if a setupwizard is involved 
        if( duplicates != null && activePluginIds.contains( "setupwizard" ) )
        {
            // Duplicate archives are deleted only when the setupwizard plugin is active; otherwise
            // the lower-versioned archive stays on disk and is just ignored.
            final ArrayList<File> duplicatesCopy = duplicates;
            ForkJoinPool.commonPool().execute( () -> {

                @SuppressWarnings( "unchecked" )
                Void success = (Void)AccessController.doPrivileged( (PrivilegedAction)() -> {
                    for( File duplicate : duplicatesCopy )
                    {
                        // Remove older version
                        duplicate.delete();
                    }
                    return null;
                } );
            } );
        }

        // The count covers all descriptions, including filtered, deactivated and failed plugins.
        configLogger.info( "Finished initialization of plugins. "
            + (pluginDescriptions.size() == 1 ? "1 plugin available." : pluginDescriptions.size() + " plugins available.") );
    }

    private void mergePendingExtensions()
    {
        for( Map.Entry<Class<?>, List<?>> e : pendingExtensions.entrySet() )
        {
            List list = extensions.get( e.getKey() );
            if( list == null )
            {
                // The first pending list of a type is adopted as the extension list itself, and
                // later lists are appended to it. The extension order therefore follows the order
                // of registration.
                extensions.put( e.getKey(), e.getValue() );
            }
            else
            {
                list.addAll( e.getValue() );
            }
        }
        pendingExtensions.clear();
    }

    /**
     * @return the corePluginId
     */
    public String getCorePluginId()
    {
        return corePluginId;
    }

    /**
     * Overwites the default core plugin (inetcore) with the core of the 3rd party runtime
     * 
     * @param corePluginId the id of the new core plugin
     * @throws IllegalStateException if the property is already set (and not the same value) or is already in INIT phase
     */
    public void setCorePluginId( String corePluginId ) throws IllegalStateException
    {
        if( state == ServerPluginManagerState.INIT )
        {
            throw new IllegalStateException( "setCorePluginId is only allowed before INIT state" );
        }
        // The id can be set once; repeating the same value is allowed, and a different value
        // throws. This is permitted in PRE_INIT, REGISTER and RESET.
        if( this.corePluginId != null && !Objects.equals( this.corePluginId, corePluginId ) )
        {
            throw new IllegalStateException( "setCorePluginId is already set" );
        }
        this.corePluginId = corePluginId;
    }

    private void reportPluginFailure( ServerPluginDescription pd, Throwable ex )
    {
        Logger configLogger = LogManager.getConfigLogger();

        final String id = pd.getId();
        configLogger.fatal( "Plugin '" + id + "' (" + pd.getVersionString() + ") failed with " + ex.toString() + ". Please remove the file" +
            (pd.getLocation() != null ? " " + pd.getLocation().getAbsolutePath() : "") + "." );
        configLogger.fatal( ex );

        // Only the first error per plugin is kept.
        if( pluginLoadErrors.get( id ) == null )
        {
            pluginLoadErrors.put( id, ex );
        }

        try
        {
            // allow the spooler to write the log
            Thread.sleep( 100 );
        }
        catch( InterruptedException e )
        {
            // ignore
        }
    }

    private void initPluginsInOrder( List<String> ids, Map<String, ServerPluginDescription> pluginsDescriptionsCopy )
    {
        if( ids.size() == 0 )
        {
            return;
        }
        for( String id : ids )
        {
            ServerPluginDescription pd = pluginsDescriptionsCopy.remove( id );
            if( pd == null )
            {
                continue;
            }

            // Depth-first: plugins listed by getPreInitIds are initialized before this one.
            // Example: if "b" lists "a", visiting "b" first initializes "a", and "a" is skipped
            // when its own turn comes.
            initPluginsInOrder( pd.getPreInitIds(), pluginsDescriptionsCopy );

            Logger configLogger = LogManager.getConfigLogger();
            try
            {
                configLogger.info( "Initializing '" + id + "'" );
                pd.getServerPlugin().init( this );

                fireManagerEvent( id, true );
            }
            catch( Throwable ex )
            {
                String desc = "Init of plugin '" + pd.getId() + "' failed!";
                configLogger.fatal( desc );
                configLogger.fatal( ex );
                // An Exception leaves the plugin active with the error recorded. Only an Error
                // stops the whole initialization; it is kept as initError, which the lookup
                // methods attach as cause.
                pluginLoadErrors.put( pd.getId(), ex );

                // if it is an internal Error, we cannot ignore it
                if( ex instanceof Error )
                {
                    Error e2 = new Error( desc + "\n" + ex.toString(), ex );
                    initError = e2;
                    throw e2;
                }
            }
        }
    }

    /**
     * A null pluginId signals the start (complete false) or the end (complete true) of the whole
     * init; otherwise it means one plugin finished init. A failing listener is logged and does not
     * stop the others. No event is sent when no listener is registered.
     */
    private void fireManagerEvent( String pluginId, boolean complete )
    {
        List<ServerPluginManagerListener> list = (List<ServerPluginManagerListener>)extensions.get( ServerPluginManagerListener.class );
        if( list == null )
        {
            return;
        }

        PluginEvent evt = new PluginEvent( pluginId );

        for( ServerPluginManagerListener l : list )
        {
            try
            {
                if( pluginId == null )
                {
                    if( complete )
                    {
                        l.initFinished();
                    }
                    else
                    {
                        l.initStarted();
                    }
                }
                else
                {
                    l.pluginInitialized( evt );
                }
            }
            catch( Throwable th )
            {
                LogManager.getConfigLogger().error( "Error in ServerPluginManagerListener:" );
                LogManager.getConfigLogger().error( th );
            }
        }
    }

    /**
     * Verify the plugins for initialization constraints. Logs a warning if a plugin that must be initialized first is
     * not registered.
     */
    private void checkInitConstraints()
    {
        // This only warns. Pre-init ids are checked against all descriptions, including ones that
        // are deactivated later.
        if( pluginDescriptions != null )
        {
            Logger configLogger = LogManager.getConfigLogger();
            configLogger.info( "Checking init constraints plugins" );
            for( ServerPluginDescription pd : pluginDescriptions.values() )
            {
                List<String> preInitIds = pd.getPreInitIds();
                for( String id : preInitIds )
                {
                    if( !pluginDescriptions.containsKey( id ) )
                    {
                        configLogger.warn( "Plugin requires to init '" + id + "' first, but the referenced plugin is not registered." );
                    }
                }
            }
            configLogger.info( "Checking init constraints finished" );
        }
    }

    /**
     * @return a directory to extract plugins. This directory is user specific. A fallback is used if no user specific
     *         directory can be created.
     */
    public File getTempDir()
    {
        // Resolved once and cached. Resolving may end the JVM when no directory is writable.
        if( tempDir == null )
        {
            tempDir = resolveUserTempDir( LogManager.getConfigLogger() );
        }
        return tempDir;
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    private File resolveUserTempDir( @Nonnull Logger logger )
    {
        File tempDir = null;
        try
        {
            String tmpdirName = System.getProperty( "java.io.tmpdir" );

            String userName = null;
            try
            {
                userName = ProcessHandle.current().info().user().get();
                userName = userName.substring( userName.indexOf( '\\' ) + 1 ); //cut domain 
            }
            catch( Exception ex )
            {
                // ignore evaluation error
            }
            // Falls back to user.name when the process owner is not available.
            if( userName == null )
            {
                userName = System.getProperty( "user.name" );
            }

            // Spaces are removed, e.g. "build user" gives the directory
            // "<java.io.tmpdir>/com.inet.plugin-builduser".
            userName = userName.replace( " ", "" );

            tempDir = new File( new File( tmpdirName ), "com.inet.plugin-" + userName );
        }
        catch( SecurityException e )
        {
            // ignore
        }
        if( tempDir != null )
        {
            // The per-user directory is created without clearing old jars; that happens in the
            // background after init.
            tempDir = createTempDirIn( tempDir, logger, false );
        }
        if( tempDir != null )
        {
            userTempDirUsed = true;
        }
        else
        {
            userTempDirUsed = false;
            // Fallbacks are tried in order: the temp directory itself, then "com.inet.plugin" in
            // the user home, then in the working directory. Each fallback clears expired jars
            // right away.
            tempDir = createTempDirIn( new File( System.getProperty( "java.io.tmpdir" ) ), logger, true );
            if( tempDir == null )
            {
                tempDir = createTempDirIn( new File( new File( System.getProperty( "user.home" ) ), "com.inet.plugin" ), logger, true );
            }
            if( tempDir == null )
            {
                tempDir = createTempDirIn( new File( new File( "." ), "com.inet.plugin" ), logger, true );
            }
            if( tempDir == null )
            {
                logger.fatal( "No temp directory for extracting jar cache was found." );
                // The log spooler is stopped before the JVM exits with code 2. The return below is
                // never reached when System.exit succeeds.
                LogManager.stopSpooler();
                System.exit( 2 );
                return null;
            }
        }
        logger.info( "Using temp directory for extracting jar cache: " + tempDir.getAbsolutePath() );
        return tempDir;
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "No user input is used" )
    private static File createTempDirIn( File tmpDirFolder, Logger logger, boolean deleteOldFiles )
    {
        try
        {
            tmpDirFolder.mkdirs();
            // Creating and deleting a temp file proves the folder is writable, and its parent is
            // the directory returned. An IOException means no write access and yields null.
            File tempFile = File.createTempFile( "inetjarcache", ".txt", tmpDirFolder );

            File tmpDir = tempFile.getParentFile();

            tempFile.delete();

            if( tmpDir != null )
            {
                logger.info( "Using temp directory for extracting jar cache: " + tmpDir.getAbsolutePath() );
                if( deleteOldFiles )
                {
                    clearOldJarCache( tmpDir, true, logger );
                }
                return tmpDir;
            }
            logger.fatal( "Temp directory for extracting jar cache not found." );
        }
        catch( IOException ex )
        {
            logger.fatal( "There are no write permissions to the directory: " + tmpDirFolder );
            logger.fatal( ex );
        }
        return null;
    }

    /**
     * Read all zip archives in a given directory.
     * 
     * @param folder plugin folder
     * @return list of plugin descriptions
     */
    protected Map<String, ServerPluginDescription> readPluginsFromDirectory( ResourceFile[] folder )
    {
        Map<String, ServerPluginDescription> list = new HashMap<String, ServerPluginDescription>();
        File tmpDir = getTempDir();

        // Sort the zip files by name for a stable order
        Arrays.sort( folder, new Comparator()
        {
            // The sort works in place on the caller's array, case-insensitively by name, so
            // duplicate resolution does not depend on the listing order.
            public int compareNames( ResourceFile a, ResourceFile b )
            {
                return a.getName().compareToIgnoreCase( b.getName() );
            }

            @Override
            public int compare( Object left, Object right )
            {
                return compareNames( (ResourceFile)left, (ResourceFile)right );
            }
        } );

        Logger configLogger = LogManager.getConfigLogger();
        for( ResourceFile file : folder )
        {
            // Only .zip entries count, in any letter case.
            if( !file.getName().toLowerCase().endsWith( ".zip" ) )
            {
                continue;
            }

            // Archives for which create returns null are skipped.
            ServerPluginDescription description = ServerPluginDescription.create( file, tmpDir, configLogger );
            if( description != null )
            {
                // Within one folder, a duplicate id keeps the higher version. With equal versions,
                // the later name in sort order wins.
                ServerPluginDescription previous = list.put( description.getId(), description );
                if( previous != null )
                {
                    configLogger.error( "Duplicate plugin ID: " + description.getId() + " [" + previous.getVersionString() + "," + description.getVersionString() + "]" );
                    ClassLoader loaderA = previous.getClassLoader();
                    ClassLoader loaderB = description.getClassLoader();
                    if( loaderA instanceof URLClassLoader && loaderB instanceof URLClassLoader )
                    {
                        // Only the first URL of each loader is logged.
                        configLogger.error( "\t" + ((URLClassLoader)loaderA).getURLs()[0] );
                        configLogger.error( "\t" + ((URLClassLoader)loaderB).getURLs()[0] );
                    }
                    if( previous.getVersion().isHigherThan( description.getVersion() ) )
                    {
                        // keep the previous one if its version is higher
                        list.put( description.getId(), previous );
                    }
                }
            }
        }

        return list;
    }

    /**
     * Remove any jar files in the caches that are older then one week.
     * @param tmpDir the directory to search inside
     * @param onlyExpired is true only outdated jars will be deleted.
     * @param logger the logger for the tracing
     */
    private static void clearOldJarCache( final File tmpDir, final boolean onlyExpired, @Nonnull Logger logger )
    {
        // Only .jar files directly in tmpDir are candidates; subfolders are never touched.
        if( tmpDir != null && tmpDir.canRead() )
        {
            // Remove any jar files in the caches that are older then one week.
            File[] files = tmpDir.listFiles( new FileFilter()
            {
                @Override
                public boolean accept( File res )
                {
                    if( res == null )
                    {
                        return false;
                    }
                    if( res.isDirectory() )
                    {
                        return false;//do not remove folders
                    }
                    String name = res.getName().toLowerCase();
                    if( name.endsWith( ".jar" ) )
                    {
                        return true;
                    }
                    return false;
                }
            } );
            // 604800000 ms = 7 × 24 × 60 × 60 × 1000, one week.
            long minTimestamp = System.currentTimeMillis() - 604800000L;
            if( files != null && files.length > 0 )
            {
                logger.info( "Clearing old jar cache." );
                for( File file : files )
                {
                    try
                    {
                        // With onlyExpired false, every unlocked jar is deleted regardless of age.
                        // Any error skips just that file.
                        if( !onlyExpired || file.lastModified() < minTimestamp )
                        {
                            // A jar is deleted only if an exclusive lock can be taken. tryLock
                            // returns null when another process holds the lock and throws
                            // OverlappingFileLockException when this JVM holds it; both keep the
                            // file.
                            FileChannel fileChannel = new RandomAccessFile( file, "rw" ).getChannel();
                            FileLock referenceLock = null;
                            try
                            {
                                // test if file lock can be obtained
                                referenceLock = fileChannel.tryLock();
                            }
                            catch( OverlappingFileLockException e )
                            {
                                // no lock can recieved as other application has the lock on the extracted files in use --> ignore them for expired check
                            }
                            fileChannel.close(); //close channel to release reference lock (stats on Windows platform ... lock of file is shared between different channels of the same application (same jvm instance)
                            if( referenceLock != null )
                            {
                                file.delete();
                            }
                        }
                    }
                    catch( Exception ex )
                    {
                        //ignore
                    }
                }
            }
        }
    }

    /**
     * Read descriptors of all existing plugins in a given root plugin folder. "/plugins" usually.
     * 
     * @param folder the root plugin folder.
     * @return a list of plugin descriptions found
     */
    protected Map<String, ServerPluginDescription> loadDirectory( ResourceFile folder )
    {
        Logger configLogger = LogManager.getConfigLogger();
        configLogger.info( "Searching for plugins in folder '" + folder.getPath() + "'" );

        // A missing plugin directory gives an empty map, not an error.
        if( !folder.isDirectory() )
        {
            configLogger.debug( "plugin directory not found! " + folder.getAbsolutePath() );
            return new HashMap<>();
        }

        ResourceFile[] zips = folder.listFiles();
        return readPluginsFromDirectory( zips );
    }

    void checkActivatedPlugins()
    {
        Logger configLogger = LogManager.getConfigLogger();

        // The filter is read once into a local. The core plugin is never filtered, and filtered
        // plugins are recorded as FILTER.
        PluginFilter pluginFilter2 = pluginFilter;
        if( pluginFilter2 != null )
        {
            Iterator<String> iterator = activePluginIds.iterator();
            while( iterator.hasNext() )
            {
                String id = iterator.next();
                if( !Objects.equals( id, corePluginId ) && !pluginFilter2.accept( pluginDescriptions.get( id ) ) )
                {
                    iterator.remove();
                    configLogger.info( "Plugin '" + id + "' can not be used due to being filtered." );
                    pluginLoadErrors.put( id, PluginLoadFailCause.FILTER );
                }
            }
        }
        try
        {
            configLogger.info( "Checking activated plugins" );

            // An override set with setActived replaces the configuration for exactly one check and
            // is then cleared.
            Map<String, Boolean> map = activatedOverride;
            if( map != null )
            {
                // the override is used only once
                activatedOverride = null;
            }
            else
            {
                try
                {
                    String json = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.PLUGINS_ACTIVATED.getKey(),
                                                                                       ConfigKey.PLUGINS_ACTIVATED.getDefault() );
                    // The configuration holds a JSON object mapping plugin id to boolean. A broken
                    // value is logged and treated as empty, so every plugin falls back to its
                    // flags.
                    map = new Json().fromJson( json, Map.class );
                }
                catch( RuntimeException e )
                {
                    // recover when the configuration was manually broken
                    map = new HashMap<String, Boolean>();
                    LogManager.getConfigLogger().error( e );
                }
            }

            Iterator<String> iterator = activePluginIds.iterator();
            while( iterator.hasNext() )
            {
                String id = iterator.next();
                List<String> flags = pluginDescriptions.get( id ).getFlags();

                // The core plugin is always active.
                Boolean activation = Objects.equals( id, corePluginId ) ? Boolean.TRUE : map.get( id );
                if( activation == null )
                {
                    // Without a configured value, a plugin is active unless it has the "optional"
                    // flag. The "core" flag keeps it active even when it is also optional.
                    activation = flags.contains( "core" ) || !flags.contains( "optional" );
                }

                if( !activation )
                {
                    configLogger.info( "Plugin '" + id + "' can not be used due to being deactivated." );
                    iterator.remove();
                    pluginLoadErrors.put( id, PluginLoadFailCause.DISABLED );
                }
            }
            configLogger.info( "Activated check finished" );
        }
        catch( Throwable t )
        {
            // Any failure here is logged, and the plugins not yet checked stay active.
            configLogger.error( t );
        }
    }

    void checkDependencies( boolean throwOnCoreFailure )
    {

        Logger configLogger = LogManager.getConfigLogger();
        boolean found;
        configLogger.info( "Checking plugin dependencies" );
        // The check repeats until a full pass removes nothing, because removing one plugin can
        // break plugins that depend on it. Example: with A needing B and B needing a missing C,
        // the first pass keeps A and removes B, and the second pass removes A.
        do
        {
            found = false;
            Iterator<String> iterator = activePluginIds.iterator();
            while( iterator.hasNext() )
            {
                String id = iterator.next();
                if( Objects.equals( id, corePluginId ) )
                {
                    // The core plugin skips the dependency check entirely when its id is
                    // "designer" or the configuration is in recovery mode.
                    if( Objects.equals( id, "designer" ) || ConfigurationManager.isRecoveryMode() )
                    {
                        continue;
                    }
                }
                ServerPluginDescription pd = pluginDescriptions.get( id );
                for( String dependencyId : pd.getDependencyIds() )
                {
                    if( !activePluginIds.contains( dependencyId ) )
                    {
                        pluginLoadErrors.put( id, PluginLoadFailCause.DEPENDENCY );
                        // With throwOnCoreFailure, a core plugin not loaded by a
                        // DependencyClassLoader stays active. It records DEPENDENCY and stops
                        // checking its remaining dependencies.
                        if( throwOnCoreFailure && Objects.equals( id, corePluginId ) && !(pd.getClassLoader() instanceof DependencyClassLoader) )
                        {
                            // a core plugin outside of a DependencyClassLoader stays active without the dependency
                            break;
                        }
                        String msg = "Plugin '" + pd.getId() + "' can not be used due to missing dependency: '" + dependencyId + "'!";
                        configLogger.info( msg );
                        iterator.remove();
                        found = true;
                        // A core plugin inside a DependencyClassLoader is removed and aborts
                        // initialization. When throwOnCoreFailure is false, as during uninstall,
                        // the core plugin is simply dropped like any other.
                        if( throwOnCoreFailure && Objects.equals( id, corePluginId ) )
                        {
                            IllegalStateException ex = new IllegalStateException( msg );
                            configLogger.fatal( ex );
                            throw ex;
                        }
                        break;
                    }
                    String dependencyVersion = pd.getDependencyVersion( dependencyId );
                    if( !StringFunctions.isEmpty( dependencyVersion ) )
                    {
                        // Versions are matched by prefix: a required "23.4" accepts "23.4.12". An
                        // empty required version skips this check. It is only reached for a
                        // dependency that is still active, so its description exists.
                        if( !pluginDescriptions.get( dependencyId ).getVersionString().startsWith( dependencyVersion ) )
                        {
                            configLogger.info(
                                "Plugin '" + pd.getId() + "' can not be used because the needed dependency version: '" + dependencyId + "' " + dependencyVersion + "!" );
                            iterator.remove();
                            found = true;
                            pluginLoadErrors.put( id, PluginLoadFailCause.VERSION );
                            // break because version of dependency is not fullfilled
                            break;
                        }
                    }
                }
            }
        }
        while( found );
        configLogger.info( "Dependencies check finished" );
    }

    /**
     * Returns the IDs of the plugins required for use in {@link HelpProvider} extension resolution. All installed
     * plugins are returned for help center mode, while the active plugins are returned in normal mode.
     * 
     * @return set of help-aware IDs of the plugins.
     */
    private Set<String> getHelpAwarePluginIds()
    {
        // Either set is live, not a copy. In help center mode, removing an id from the result
        // removes that plugin's description; otherwise it deactivates the plugin.
        return ConfigurationManager.isHelpCenterMode() ? pluginDescriptions.keySet() : activePluginIds;
    }

    /**
     * Makes each plugin's dependency packages reachable through the dependency's class loader. In
     * help center mode this covers all installed plugins.
     */
    void resolvePackageDependencies()
    {
        for( String id : getHelpAwarePluginIds() )
        {
            ServerPluginDescription pd = pluginDescriptions.get( id );
            addDependencyPackages( pd, pd.getDependencyIds(), false );
            addDependencyPackages( pd, pd.getOptionalDependencyIds(), true );
        }
    }

    private void addDependencyPackages( ServerPluginDescription pd, Collection<String> ids, boolean optional )
    {
        for( String id : ids )
        {
            ServerPluginDescription dependencyDescription;
            // In help center mode, inactive dependencies are used too.
            if( activePluginIds.contains( id ) || ConfigurationManager.isHelpCenterMode() )
            {
                dependencyDescription = pluginDescriptions.get( id );
            }
            else
            {
                dependencyDescription = null;
            }
            if( dependencyDescription == null )
            {
                // A missing required dependency only warns here; checkDependencies has already
                // removed such plugins from the active set.
                if( !optional )
                {
                    LogManager.getConfigLogger().warn( "Plugin '" + pd.getId() + "' required dependency is missing: " + id );
                }
                continue;
            }
            else
            {
                String[] packageNames = dependencyDescription.getPackages();
                if( packageNames == null || packageNames.length == 0 )
                {
                    // "inetcore" is an internal plugin with no packages, but still a valid dependency
                    if( !"inetcore".equals( id ) )
                    {
                        LogManager.getConfigLogger().warn( "Plugin '" + pd.getId() + "' depends on '" + id + "' which provides no packages" );
                    }
                }
                else
                {
                    for( String packageName : packageNames )
                    {
                        // Blank package names are skipped.
                        if( packageName.trim().length() > 0 )
                        {
                            pd.addDependency( packageName, dependencyDescription.getClassLoader() );
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the server plugins of all help aware plugins in parallel.
     */
    void loadPlugins()
    {
        AtomicBoolean checkDependencies = new AtomicBoolean();

        Logger configLogger = LogManager.getConfigLogger();

        // The ids are copied into a HashSet before streaming, because failures remove ids from
        // activePluginIds while the stream runs.
        Set<String> copyActivePluginIds = getHelpAwarePluginIds();

        // Start the plugins loading in parallel and so make the DependencyClassloader loading work in parallel too.
        new HashSet<>( copyActivePluginIds ).parallelStream().forEach( id -> {
            ServerPluginDescription pd = pluginDescriptions.get( id );
            configLogger.info( "Load plugin '" + pd.getId() + "' (" + pd.getVersionString() + ")" );
            try
            {
                pd.loadServerPlugin();
            }
            catch( Throwable e )
            {
                configLogger.info( "Plugin '" + pd.getId() + "' (" + pd.getVersionString() + ") loading failed." );
                configLogger.error( e );

                synchronized( this )
                {
                    activePluginIds.remove( id );
                }
                checkDependencies.set( true );
                pluginLoadErrors.put( id, e );
            }
        } );
        // A failed load can break its dependents, so the dependency check runs again. It throws if
        // the core plugin loses a dependency.
        if( checkDependencies.get() )
        {
            checkDependencies( true );
        }
    }

    /**
     * Register all the help extensions.
     */
    private void registerHelp()
    {
        // Help is registered only when the "help" plugin is active.
        if( !isPluginLoaded( "help" ) )
        {
            return;
        }

        LogManager.getConfigLogger().info( "Registering help of plugins" );
        Set<String> pluginIds = getHelpAwarePluginIds();

        // The container starts from any HelpProviders already in extensions, and its list then
        // replaces that entry.
        HelpProviderContainer container = new HelpProviderContainer( pluginIds, (List<HelpProvider>)extensions.get( HelpProvider.class ) );

        Iterator<String> iterator = pluginIds.iterator();
        while( iterator.hasNext() )
        {
            String id = iterator.next();
            ServerPluginDescription pd = pluginDescriptions.get( id );

            // let each plugin register its help
            try
            {
                ServerPlugin plugin = pd.getServerPlugin();
                if( plugin != null )
                {
                    plugin.registerHelp( container );
                }
            }
            catch( Throwable ex )
            {
                reportPluginFailure( pd, ex );
                // A plugin whose registerHelp fails is removed from the help-aware set; in normal
                // mode this deactivates it.
                iterator.remove();
            }
        }
        if( LogManager.getLogger( "Help" ).isDebug() )
        {
            // help providers in prio order
            List<HelpProvider> list = new ArrayList<HelpProvider>( container.getList() );
            // Sorted by ascending priority.
            list.sort( Comparator.comparingInt( HelpProvider::getPriority ) );

            for( HelpProvider helpProvider : list )
            {
                LogManager.getLogger( "Help" ).debug( "helpProvider = " + helpProvider.getHelpSet() + "\tPrio => " + helpProvider.getPriority() );
            }
        }

        extensions.put( HelpProvider.class, container.getList() );
    }

    /**
     * Get a resource file of a plugin.
     * 
     * @param id the plugin id
     * @param location location of the resource
     * @return the resource file or null if not found
     * @throws IOException if openStream on runtime zip file throws an exception 
     */
    public ResourceFile getPluginFile( String id, String location ) throws IOException
    {
        // Returns null for an unknown plugin, a plugin without location, a class file that is not
        // in the archive, or a resource the class loader cannot find.
        ServerPluginDescription description = pluginDescriptions.get( id );
        if( description == null )
        {
            return null;
        }
        ResourceFile resource = description.getLocation();
        if( resource == null )
        {
            return null;
        }
        final ArchiveFile archiveFile = resource.createArchiveFile();
        ZipEntry ze = null;
        try
        {
            ze = archiveFile.getEntry( location );
            InputStream in;
            long lastModified;
            long length;
            if( ze == null )
            {
                // Class files are never served, whatever the letter case of the extension.
                if( location.toUpperCase().endsWith( ".CLASS" ) )
                {
                    // don't load classes from the server
                    return null;
                }
                in = description.getClassLoader().getResourceAsStream( location );
                if( in == null )
                {
                    return null;
                }
                lastModified = resource.lastModified();
                // For a class loader resource, the length is what available() reports and the time
                // is that of the plugin archive.
                length = in.available();
            }
            else
            {
                // For an archive entry the returned stream owns the archive: closing the stream
                // closes both, and finalize closes them if the caller never does.
                final InputStream entryStream = archiveFile.getInputStream( ze );
                // We must close the archiveFile if the InputStream is closed
                in = new InputStream()
                {
                    @Override
                    public int read( byte[] b ) throws IOException
                    {
                        return entryStream.read( b );
                    }

                    @Override
                    public synchronized void reset() throws IOException
                    {
                        entryStream.reset();
                    }

                    @Override
                    public synchronized void mark( int readlimit )
                    {
                        entryStream.mark( readlimit );
                    }

                    @Override
                    public boolean markSupported()
                    {
                        return entryStream.markSupported();
                    }

                    @Override
                    public long skip( long n ) throws IOException
                    {
                        return entryStream.skip( n );
                    }

                    @Override
                    public int available() throws IOException
                    {
                        return entryStream.available();
                    }

                    @Override
                    public void close() throws IOException
                    {
                        entryStream.close();
                        archiveFile.close();
                    }

                    @Override
                    protected void finalize() throws Throwable
                    {
                        // Close the archive at finalize
                        close();
                    }

                    @Override
                    public int read( byte[] b, int off, int len ) throws IOException
                    {
                        return entryStream.read( b, off, len );
                    }

                    @Override
                    public int read() throws IOException
                    {
                        return entryStream.read();
                    }
                };
                lastModified = ze.getTime();
                length = ze.getSize();
            }
            return new VirtualFile( location, lastModified, in, length );
        }
        finally
        {
            // Close because no stream is returned.
            if( ze == null )
            {
                // When ze is null, no returned stream owns the archive, so it is closed here; this
                // also covers getEntry throwing.
                archiveFile.close();
            }
        }

    }

    /**
     * @param pluginId the plugin id
     * @return true if the plugin is resolved and not deactivated
     */
    public boolean isPluginLoaded( String pluginId )
    {
        return activePluginIds.contains( pluginId );
    }

    /**
     * Execute a code learn by a plugin if a dependent plugin is available. The separation to another method is necessary because Java needs a classloading, if a code not know classes.
     * 
     * @param pluginId the plugin id that is required to run the registerCode
     * @param registerSupplier the supplier of the code to run
     */
    public void runIfPluginLoaded( String pluginId, Supplier<Executable> registerSupplier )
    {
        // The supplier is called only when the plugin is active, so classes of that plugin
        // referenced by its code are loaded only then.
        if( !isPluginLoaded( pluginId ) )
        {
            return;
        }
        ClassLoader requestingClassLoader = ThreadUtils.getCallerClass( 1 ).getClassLoader();
        // A caller outside a DependencyClassLoader is accepted only if it shares the class loader
        // of the target plugin's ServerPlugin class. Otherwise an error is logged and nothing
        // runs.
        if( !(requestingClassLoader instanceof DependencyClassLoader) )
        {
            // may be a problem when the dependency module is not available
            if( requestingClassLoader != getPluginDescription( pluginId ).getServerPlugin().getClass().getClassLoader() )
            {
                LogManager.getConfigLogger().error( "The calling plugin is not loaded from a DependencyClassLoader: " + requestingClassLoader +
                    ". The dependency to the plugin " + pluginId + " cannot be registered. You cannot mix plugin mode and library mode. see "
                    + "https://faq.vendor.example/t/using-the-server-as-library/267" );
                return;
            }
        }
        try
        {
            registerSupplier.get().execute();
        }
        catch( Throwable ex )
        {
            // id stays null for a caller outside a DependencyClassLoader. In REGISTER such a
            // failure is therefore rethrown unless corePluginId is null as well.
            String id = null;
            if( requestingClassLoader instanceof DependencyClassLoader )
            {
                id = ((DependencyClassLoader)requestingClassLoader).getPluginId();
            }

            // in the REGISTER state the error is passed on, except for the core plugin
            if( state == ServerPluginManagerState.REGISTER && !Objects.equals( corePluginId, id ) )
            {
                throw ex;
            }
            LogManager.getConfigLogger().fatal( ex );
            // Any other failure puts the server into maintenance mode and records the error for
            // both plugins. An earlier Throwable is kept, while a recorded PluginLoadFailCause is
            // replaced.
            MaintenanceMode.start();
            if( !(pluginLoadErrors.get( pluginId ) instanceof Throwable) )
            {
                pluginLoadErrors.put( pluginId, ex );
            }
            if( id != null )
            {
                // don't allow plugin to load further (or implementing extensions)
                if( !(pluginLoadErrors.get( id ) instanceof Throwable) )
                {
                    pluginLoadErrors.put( id, ex );
                }
            }
            final String bannerId = "fatal.error.runIfPluginLoaded";
            // The banner id is fixed, so the old banner is removed before the new one is added
            // under the class lock. This keeps at most one such banner, showing the latest
            // failure.
            synchronized( ServerPluginManager.class )
            {
                try
                {
                    GlobalBannerManager.getInstance().unregisterGlobalBanner( bannerId );
                    GlobalBannerManager.getInstance().registerGlobalBanner( new GlobalBanner()
                    {
                        @Override
                        public @Nonnull String getExtensionName()
                        {
                            return bannerId;
                        }

                        @Override
                        public boolean isVisibleInApp( @Nonnull String app )
                        {
                            return true;
                        }

                        @Override
                        public @Nullable BannerLink getLink()
                        {
                            return null;
                        }

                        @Override
                        public boolean isAvailableForUser( @Nullable GUID user )
                        {
                            return true;
                        }

                        @Override
                        public @Nonnull String getText()
                        {
                            return VetoManager.MSG.getMsg( "ServerInMaintenance", StringFunctions.getUserFriendlyErrorMessage( ex ) );
                        }

                        @Override
                        public @Nonnull BannerType getBannerType()
                        {
                            return BannerType.danger;
                        }
                    } );
                }
                catch( Throwable e )
                {
                    LogManager.getConfigLogger().fatal( e );
                }
            }
        }
    }

    /**
     * Return an error thrown while initialization of a plugin.
     * 
     * @param id plugin id
     * @return life Throwable
     */
    public Object getPluginLoadError( String id )
    {
        // The value is a Throwable, a PluginLoadFailCause, or null when loading worked.
        return pluginLoadErrors.get( id );
    }

    /**
     * Set a plugin loading error.
     * 
     * @param id plugin id
     * @param th life Throwable to be set otherwise won't be loaded
     */
    public void setPluginLoadError( String id, Throwable th )
    {
        pluginLoadErrors.put( id, th );
    }

    /**
     * Get all plugin ids of the loaded server plugins.
     * 
     * @return plugin ids
     */
    public String[] getLoadedPlugins()
    {
        // After init the ids come out sorted, because activePluginIds is then a TreeSet.
        return activePluginIds.toArray( new String[activePluginIds.size()] );
    }

    /**
     * Get id's of all plugins available in the plugin folder.
     * 
     * @return returns an array of all available plugins
     */
    public String[] getAvailablePlugins()
    {
        return pluginDescriptions.keySet().toArray( new String[pluginDescriptions.size()] );
    }

    /**
     * @param pluginDir the pluginDir (e.g. C:/server/plugins)
     */
    public void setPluginDir( String pluginDir )
    {
        setPluginDir( new FileResourceFile( pluginDir ) );
    }

    /**
     * @param pluginDir the pluginDir (e.g. C:/server/plugins)
     */
    public void setPluginDir( ResourceFile pluginDir )
    {
        if( state == ServerPluginManagerState.INIT )
        {
            throw new IllegalStateException( "setPluginDir is only allowed before INIT state" );
        }
        // Only the first non-null directory is kept; a later non-null value is ignored until null
        // is set. Example: setting "a" then "b" keeps "a", while setting null and then "b" gives
        // "b".
        if( this.pluginDir == null || pluginDir == null )
        {
            this.pluginDir = pluginDir;
        }
    }

    /**
     * @return the pluginDir (e.g. C:/server/plugins) see the {@link BaseLocator} how it is calculated.
     */
    public ResourceFile getPluginDir()
    {
        ResourceFile plugins = this.pluginDir;
        if( plugins == null )
        {
            plugins = BaseLocator.getBaseDirectory().createChild( "plugins" );
        }
        return plugins;
    }

    /**
     * Get a root of the plugin directories of the current server.
     * 
     * @return a root list of the plugin directories of the current server.
     */
    public @Nonnull List<ResourceFile> getPluginDirs()
    {
        List<ResourceFile> pluginDirs = this.pluginDirs;
        if( pluginDirs != null )
        {
            return pluginDirs;
        }
        List<ResourceFile> dirs = new ArrayList<ResourceFile>();
        // Persistence is consulted only once the core plugin id is known. Before that, only the
        // base plugin directory is returned.
        Persistence resolvePersistence = corePluginId != null ? Persistence.getInstance() : null;
        // The base directory comes first and the persistence directory second; startInit merges
        // them in this order.
        dirs.add( getPluginDir() );
        if( resolvePersistence != null )
        {
            ResourceFile persistenceDir;
            if( resolvePersistence instanceof FilePersistence )
            {
                // For file persistence, the recovery-enabled instance supplies the folder.
                persistenceDir = new FileResourceFile( ((FilePersistence)Persistence.getRecoveryEnabledInstance()).getPersistenceFolder().resolve( "plugins" ).toFile() );
            }
            else
            {
                persistenceDir = new PersistenceResourceFile( resolvePersistence.resolve( "plugins" ) );
            }
            dirs.add( persistenceDir );
        }
        // The list is not cached before corePluginId is set, so an early call does not fix a list
        // that lacks the persistence directory.
        if( corePluginId != null )
        {
            // cache the list once the core plugin is known
            dirs = Collections.unmodifiableList( dirs );
            this.pluginDirs = dirs;
        }
        return dirs;
    }

    /**
     * @return the translationsDir (e.g. C:/server/plugins/translation) see the {@link BaseLocator} how it is
     *         calculated.
     */
    public @Nonnull ResourceFile getTranslationsDir()
    {
        ResourceFile translationsDir = this.translationsDir;
        if( translationsDir != null )
        {
            return translationsDir;
        }
        List<ResourceFile> pluginDirs = getPluginDirs();
        // Uses the last plugin directory, which is the persistence directory when one is
        // configured. The result is cached from the first call on.
        this.translationsDir = translationsDir = pluginDirs.get( pluginDirs.size() - 1 ).createChild( "translation" );
        return translationsDir;
    }

    /**
     * Set the filter to prevent loading NON-Whitelist plugins.
     * 
     * @param pluginFilter the filter of plugins which are allowed to ServerPlugin#init().
     */
    public void setPluginFilter( PluginFilter pluginFilter )
    {
        LogManager.getConfigLogger().debug( "Set plugin filter: " + pluginFilter );
        this.pluginFilter = pluginFilter;
    }

    /**
     * @return the plugin filter given with {@link #setPluginFilter(PluginFilter)} or null
     */
    public @Nullable PluginFilter getPluginFilter()
    {
        return pluginFilter;
    }

    /**
     * Set the plugin activation states that are used instead of the configuration for the next check.
     * 
     * @param activated the activated plugins.
     */
    public void setActived( Map<String, Boolean> activated )
    {
        // Used only by the next checkActivatedPlugins.
        activatedOverride = activated;
    }

    /**
     * Get the state the plugin manager.
     * 
     * @return the manager state
     */
    public ServerPluginManagerState getState()
    {
        return state;
    }

    /**
     * Check if the init is finished, which means the {@link ServerPlugin#init(ServerPluginManager)} is called.
     * 
     * @return true if init is finished
     */
    public boolean isInitFinish()
    {
        return initFinished;
    }

    /**
     * Wait for the plugin manager to reach the {@link ServerPluginManagerState#INIT} state.
     * 
     * @param seconds waiting time in seconds
     */
    public void waitOnInitState( int seconds )
    {
        // Polls once per second and returns silently after the given seconds even if INIT was not
        // reached; for zero or less it returns at once. RESET does not count as reached.
        for( int idx = 0; idx < seconds; idx++ )
        {
            if( state == ServerPluginManagerState.INIT )
            {
                return;
            }
            try
            {
                Thread.sleep( 1000L );
            }
            catch( InterruptedException e )
            {
                ErrorCode.throwAny( e );
            }
        }
    }

    /**
     * Get the throwable that occurs during the init phase.
     * 
     * @return throwable
     */
    public Throwable getThrowable()
    {
        return initError;
    }

    /**
     * Get a plugin description.
     * 
     * @param id id of the plugin
     * @return the description or null if the plugin was not found
     */
    public ServerPluginDescription getPluginDescription( String id )
    {
        return pluginDescriptions.get( id );
    }

    /**
     * Gets the start properties.
     * @return the start properties or an empty property list
     */
    public @Nonnull Properties getStartProperties()
    {
        // Created lazily, so the result is never null.
        if( startProperties == null )
        {
            startProperties = new Properties();
        }
        return startProperties;
    }

    /**
     * Start part uninstall tasks of all available plugins. Will be used for full-uninstall and uninstall of the Core
     * plugin for additional cleanup tasks.
     * 
     * @param coreDescription core plugin description
     * @param fullUninstall if full uninstall should be performed
     */
    public void uninstall( ServerPluginDescription coreDescription, boolean fullUninstall )
    {
        // Runs only in PRE_INIT and leaves the state unchanged.
        if( state != ServerPluginManagerState.PRE_INIT )
        {
            throw new IllegalStateException(
                "Uninstall tasks of available plugins can be executed only when ServerPluginManager's state is PRE_INIT." );
        }

        // Reads only the base plugins directory, not the persistence one.
        Logger configLogger = LogManager.getConfigLogger();

        // load all plugins. Existence, version and dependency requirements are important for proper uninstall tasks execution.
        pluginDescriptions = loadDirectory( BaseLocator.getBaseDirectory().createChild( "plugins" ) );
        try
        {
            ServerPluginDescription pd = ServerPluginDescription.create( new InetcoreServerPlugin(), getClass().getClassLoader() );
            pluginDescriptions.put( pd.getId(), pd );
        }
        catch( Exception e )
        {
            throw ErrorCode.throwAny( e );
        }

        // A given core description replaces any loaded one with its id and becomes the core
        // plugin.
        if( coreDescription != null )
        {
            corePluginId = coreDescription.getId();
            pluginDescriptions.put( coreDescription.getId(), coreDescription );
        }
        activePluginIds = new TreeSet<>( pluginDescriptions.keySet() );
        // With false, a missing dependency of the core plugin removes it instead of throwing.
        checkDependencies( false );

        resolvePackageDependencies();

        configLogger.info( "Starting execution of uninstall tasks of available plugins." );
        // Plugins are loaded one by one, and a plugin that fails to load is skipped. Only
        // RuntimeExceptions from an uninstall task are caught.
        for( String id : activePluginIds )
        {
            ServerPluginDescription pd = pluginDescriptions.get( id );

            try
            {
                pd.loadServerPlugin();
            }
            catch( Throwable e )
            {
                configLogger.error( "Error occurred during loading plugin " + id + ". Execution of uninstall tasks for that plugin will be skipped." );
                configLogger.error( e );

                continue;
            }

            try
            {
                configLogger.info( "Executing uninstall task of '" + pd.getId() + "' (" + pd.getVersionString() + ")." );
                // execute uninstall task
                pd.getServerPlugin().uninstall( fullUninstall );
            }
            catch( RuntimeException e )
            {
                configLogger.error( "Error occurred during uninstall of plugin " + id );
                configLogger.error( e );
            }
        }

        configLogger.info( "Finished execution of uninstall tasks of available plugins." );
    }

    /**
     * Chooses between the archive in the plugin directory and a same-named copy in the data path.
     * The distributed archive wins only with a strictly higher version, so an equal version uses
     * the copy.
     */
    private ResourceFile selectPluginFile( ResourceFile archiveFile, @Nonnull Logger logger )
    {
        if( archiveFile == null )
        {
            return null;
        }

        ResourceFile diskFile;
        if( Persistence.isFilePersistence() )
        {
            // With file persistence, the copy is looked up under the AppDataPath system property;
            // without that property the distributed archive is used.
            String dataPath = System.getProperty( "AppDataPath" );
            if( dataPath == null )
            {
                return archiveFile;
            }
            diskFile = new FileResourceFile( dataPath ).createChild( "plugins" ).createChild( archiveFile.getName() );
        }
        else if( ProcessStarter.isProcessStarterRunning() )
        {
            // With other persistence, the copy is used only while ProcessStarter is running.
            diskFile = new PersistenceResourceFile( Persistence.getInstance().resolve( "plugins" ).resolve( archiveFile.getName() ) );
        }
        else
        {
            return archiveFile;
        }
        if( !diskFile.exists() )
        {
            return archiveFile;
        }
        // use the newer one of the distributed archive and the archive in the data path
        File tmpDib = resolveUserTempDir( logger );
        ServerPluginDescription archiveFilePD = ServerPluginDescription.create( archiveFile, tmpDib, logger );
        ServerPluginDescription diskFilePD = ServerPluginDescription.create( diskFile, tmpDib, logger );
        if( archiveFilePD.getVersion().isHigherThan( diskFilePD.getVersion() ) )
        {
            return archiveFile;
        }
        return diskFile;
    }

    private @Nullable ResourceFile findPluginArchive( @Nullable String corePlugin, @Nonnull Logger logger )
    {
        // This also sets pluginDir as a side effect, so a later setPluginDir with a non-null value
        // is ignored.
        if( pluginDir == null )
        {
            pluginDir = BaseLocator.getBaseDirectoryWithoutInitConfig().createChild( "plugins" );
        }
        ResourceFile[] files = pluginDir.listFiles();
        if( files == null )
        {
            // no plugin dir exists
            return null;
        }
        if( corePlugin != null )
        {
            // Names are compared in lower case. An archive matches the id followed by version
            // characters, e.g. "abc" matches "abc-1.2.3.zip" and "abc.zip".
            final String pattern = corePlugin.toLowerCase() + "[-.0-9]*.zip";
            for( ResourceFile file : files )
            {
                if( file.getName().toLowerCase().matches( pattern ) )
                {
                    return selectPluginFile( file, logger );
                }
            }
        }
        // fallback
        ResourceFile reportingFile = null;
        ResourceFile coworkFile = null;
        // Without a match, the first archive matching either of the first two fixed patterns is
        // taken at once. Otherwise an archive matching the third pattern is preferred over one
        // matching the fourth; with several matches the last in listing order wins. No match
        // returns null.
        for( ResourceFile file : files )
        {
            String name = file.getName().toLowerCase();
            // use the first found pdfc or helpdesk archive
            if( name.matches( "pdfc[-.0-9]*.zip" ) )
            {
                return selectPluginFile( file, logger );
            }
            if( name.matches( "helpdesk[-.0-9]*.zip" ) )
            {
                return selectPluginFile( file, logger );
            }
            if( name.matches( "reporting[-.0-9]*.zip" ) )
            {
                reportingFile = file;
            }
            else if( name.matches( "cowork[-.0-9]*.zip" ) )
            {
                coworkFile = file;
            }
        }
        // prefer reporting, use cowork only if there is no reporting archive
        ResourceFile file = reportingFile != null ? reportingFile : coworkFile;
        return selectPluginFile( file, logger );
    }

    /**
     * Create a server plugin description for the core of the server without loading the plugin.
     *
     * @param coreID the id of the core
     * @param logger logger to report problems
     * @return the description that can be initialize or null if no plugin was found.
     * @throws Exception if something goes wrong
     */
    protected @Nullable ServerPluginDescription findCoreServerPluginDescriptionWithoutLoadingForServerStart( @Nullable String coreID, @Nonnull Logger logger )
                    throws Exception
    {
        // "inetcore" is built in and needs no archive.
        if( "inetcore".equals( coreID ) )
        {
            return ServerPluginDescription.create( new InetcoreServerPlugin(), null, null, getClass().getClassLoader(), logger );
        }
        File tmpDir = resolveUserTempDir( logger );
        ResourceFile file = findPluginArchive( coreID, logger );
        if( file != null )
        {
            return ServerPluginDescription.create( file, tmpDir, logger );
        }
        return null;
    }

    /**
     * loading of a plugin for preInit phase.
     * 
     * @param coreID the id of the core
     * @return the prepared server plugin description
     * @throws Exception if the plugin cannot be imported
     */
    public @Nullable ServerPluginDescription loadCoreServerPluginDescriptionForServerStart( @Nullable String coreID ) throws Exception
    {
        // Only allowed in PRE_INIT. The class loader is set up and the plugin class loaded, but
        // the description is not added to this manager.
        if( state != ServerPluginManagerState.PRE_INIT )
        {
            throw new IllegalStateException();
        }
        StartupLogger logger = new StartupLogger();
        ServerPluginDescription pd = findCoreServerPluginDescriptionWithoutLoadingForServerStart( coreID, logger );
        if( pd != null )
        {
            pd.initClassLoader( logger );
            pd.loadServerPlugin();
            return pd;
        }

        return null;
    }

    /**
     * @return Diagnostic messages to help analyze problems. We keep this information in one place to avoid duplicated code.
     */
    @Nonnull
    public static String getDiagnostic()
    {
        // Side effects: writes a thread dump to the log stream, changes the config logger level to
        // 4 and logs the system info. Any failure yields a short message instead of an exception.
        try
        {
            try
            {
                // log the thread dump in addition, can be helpful for deadlock analysis or at least to the find the blocking threads. 
                ThreadUtils.threadDump( LogManager.getLogStream() );
            }
            catch( IOException e )
            {
                e.printStackTrace( System.err );
            }
            Logger logger = LogManager.getConfigLogger();
            logger.setLogLevel( 4 );
            ServerPluginManager.logSystemInfo( logger );
            // wait to allow the sender to print the stack trace
            Thread.sleep( 1 );

            StringBuilder msg = new StringBuilder();
            msg.append( "\n\tDiagnostic details for support:" );
            msg.append( "\n\t\tPlease send the completely log output as text. Enable the debug log level via recovery tool to receive more details." );
            msg.append( "\n\t\tCore version: 26.10.243" );
            msg.append( "\n\t\tCommand line: " + ManagementFactory.getRuntimeMXBean().getInputArguments() );
            // Directory details are added only when the singleton exists, so this also works
            // before getInstance.
            if( instance != null )
            {
                msg.append( "\n\t\tPlugin Directory: " + instance.getPluginDir() );
                msg.append( "\n\t\tAppDataPath: " + System.getProperty( "AppDataPath" ) );
                msg.append( "\n\t\tPlugin Directories: " + instance.getPluginDirs() );
            }
            return msg.toString();
        }
        catch( Throwable th )
        {
            return "\n\tDiagnostic details: " + th;
        }
    }
}
