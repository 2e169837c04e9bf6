package com.inet.config;

import com.inet.config.migrator.AiPluginMigrator;
import com.inet.config.migrator.AuthenticationMigrator;
import com.inet.config.migrator.SchedulerPluginMigrator;
import com.inet.error.ErrorCode;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.SystemEventLog;
import com.inet.persistence.Persistence;
import com.inet.plugin.ServerPluginManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ForkJoinPool;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Internal utility class that provides the base functionality of the configuration manager
 */
@SuppressWarnings({"ucd", "squid:S1192", "squid:S1192", "squid:S1213", "squid:S1132"})
public abstract class ConfigurationManagerImplBase extends ConfigurationManager
{

    /** Maximum length of config name (trimmed). */
    public static final int MAX_LENGTH_OF_TRIMMED_CONFIGURATION_NAME = 500;

    /** Map of all temp configurations that could not be loaded/created in {@link Preferences} */
    private Map<String, Configuration> tempConfigurations = new ConcurrentHashMap<String, Configuration>();

    /** The currently set config */
    protected Configuration currentConfig;

    // Copy-on-write lets listeners be added or removed while events are being dispatched.
    private final List<ConfigurationChangeListener> listeners = new CopyOnWriteArrayList<ConfigurationChangeListener>();

    private boolean firingSuppressed;

    private final PreferencesProvider preferencesProvider;

    private List<ConfigurationMigrator> migrators = new CopyOnWriteArrayList<ConfigurationMigrator>();

    private Map<Configuration, Configuration> migratedConfigurations = Collections.synchronizedMap(new WeakHashMap<Configuration, Configuration>());

    private final String preferencesPath;

    /**
     * Creates the {@link ConfigurationManagerImplBase}.
     * @param prefProvider access to the {@link Preferences}
     * @param prefPath the root path for {@link Preferences} access
     */
    public ConfigurationManagerImplBase( PreferencesProvider prefProvider, String prefPath )
    {
        this.preferencesProvider = prefProvider;
        this.preferencesPath = prefPath;
        // Migrators run in registration order, this one first. No configuration is recorded yet,
        // so nothing is migrated here.
        addConfigurationMigrator( new SchedulerPluginMigrator() );
        addConfigurationMigrator( new AiPluginMigrator() );
        addConfigurationMigrator( new AuthenticationMigrator() );
    }

    /**
     * @return whether the scope parameter is the user scope
     */
    private static boolean isUserScope( int scope )
    {
        // A scope is a bit set: 1 is system, 2 is user, 4 is temp. For example, 3 covers system
        // and user, and 7 covers all three.
        return (scope & 2) != 0;
    }

    @Override
    public void copy( int srcScope, String srcName, int destScope, String destName ) throws SecurityException
    {
        Configuration srcConfig = get( srcScope, srcName );
        if( srcConfig == null )
        {
            throw new IllegalArgumentException( "trying to copy non-existent configuration" );
        }
        if( get( destScope, destName ) != null )
        {
            throw new IllegalArgumentException( "trying to copy to already existing configuration" );
        }

        Configuration destConfig = null;
        // This suppresses the type 1 event that create() fires, and any event raised while copying
        // properties. Listeners then see only the single type 5 event below. The finally block
        // clears the flag even when create or putAll throws. In that case no event is fired.
        firingSuppressed = true;
        try
        {
            destConfig = create( destScope, destName );
            // this creates the configuration, but it will be without any properties right now
            destConfig.putAll( srcConfig.getProperties() );
        }
        finally
        {
            // now the config is copied over to permanent storage, we can decide which event needs to be fired
            // so firing is no longer suppressed
            firingSuppressed = false;
        }
        fireConfigurationChangeEvent( destConfig, 5 );
    }

    @Override
    public @Nonnull Configuration create( int scope, String name ) throws SecurityException
    {
        if( !isLegalName( name ) )
        {
            throw new IllegalArgumentException( "illegal name: " + name );
        }
        if( get( scope, name ) != null )
        {
            throw new IllegalArgumentException( "configuration already exists for scope " + scope + " and name " + name );
        }

        BaseConfiguration config = createConfiguration( scope, name );
        // This runs on the common pool, so the log entry may be written after this method returns.
        ForkJoinPool.commonPool().execute( () -> SystemEventLog.ConfigurationCreated.log( ConfigurationUtils.describe( scope, name ) ) );

        // afterCreate runs before migrate. The new node is empty and migrate() skips empty
        // configurations, so migration only acts on what afterCreate put in.
        afterCreate( config );
        migrate( config );
        // Temp configurations live only in the map. The other scopes go through put(), which also
        // stores the timestamp and flushes.
        if( scope == BaseConfiguration.SCOPE_TEMP )
        {
            tempConfigurations.put( name, config );
        }
        else
        {
            put( scope, name, config );
        }
        fireConfigurationChangeEvent( config, 1 );
        return config;
    }

    /**
     * Hook that is called after a configuration has been created.
     *
     * @param configuration the newly created configuration
     */
    protected void afterCreate( Configuration configuration )
    {
        // nothing to do here by default
    }

    /**
     * test whether the name is a legal name for configurations
     *
     * @param name name to test
     * @return true if this is a legal name
     */
    public static boolean isLegalName( String name )
    {
        // The trimmed length must be 1 to 500. '/' is refused because it separates path segments
        // in Preferences node names. For example, "  " and "a/b" fail, while " a " passes and is
        // kept untrimmed.
        return name != null && name.trim().length() > 0 && name.trim().length() <= MAX_LENGTH_OF_TRIMMED_CONFIGURATION_NAME && name.indexOf( '/' ) == -1;
    }

    @Override
    public void delete( Configuration config ) throws SecurityException
    {
        delete( config.getScope(), config.getName() );
    }

    @Override
    public void delete( int scope, String name ) throws SecurityException
    {
        // putting null removes the configuration
        put( scope, name, null );
    }

    @Override
    public void exportToStream( int srcScope, String srcName, OutputStream out ) throws SecurityException, IOException
    {
        Configuration config = get( srcScope, srcName );
        // Stored with no header comment; Properties.store still writes its date line.
        config.getProperties().store( out, null );
    }

    @Override
    public @Nullable Configuration get( int scope, String name ) throws SecurityException
    {
        if( currentConfig != null && currentConfig.getScope() == scope && currentConfig.getName().equals( name ) )
        {
            return currentConfig;
        }

        return getFromBackingStore( scope, name );
    }

    /**
     * gets the {@link Configuration} from the backing store, which is not the current configuration
     * <p>
     * This provides an entry point for sub classes to override.
     * 
     * @param scope the scope of the configuration to return
     * @param name the name of the configuration to return
     * @return the configuration object, or null if no such configuration is present
     * @throws SecurityException thrown in case of Security violation
     */
    protected Configuration getFromBackingStore( int scope, String name ) throws SecurityException
    {
        Configuration config;
        // Temp scope is looked up only in memory; the Preferences store is never consulted for it.
        if( scope == BaseConfiguration.SCOPE_TEMP )
        {
            config = tempConfigurations.get( name );
        }
        else
        {
            try
            {
                Preferences rootForScope = getRootForScope( scope );
                try
                {
                    if( rootForScope.nodeExists( name ) )
                    {
                        // Each call builds a new object over the same Preferences node, so two
                        // lookups are never identical instances.
                        config = createConfiguration( scope, name );
                    }
                    else
                    {
                        config = null;
                    }
                }
                catch( BackingStoreException e )
                {
                    // Store errors are logged and treated as "not present".
                    LogManager.getConfigLogger().error( e );
                    config = null;
                }
            }
            catch( SecurityException e )
            {
                // A SecurityException turns into null only when the provider reports the scope as
                // readable. Otherwise it reaches the caller.
                if( preferencesProvider.isReadable( scope ) )
                {
                    config = null;
                }
                else
                {
                    throw e;
                }
            }
        }

        return config;
    }

    /**
     * Gets the root {@link Preferences} node for the given scope.
     */
    protected Preferences getRootForScope( int scope )
    {
        return preferencesProvider.getRootForScope( scope );
    };

    @Override
    public Configuration[] getAll( int scope )
    {
        ArrayList<Configuration> configs = new ArrayList<Configuration>();

        // Only 1 to 7 are accepted. Results come in order: user, then system, then temp. Entries
        // are fetched through get(), so the current configuration appears as its live instance.
        if( scope > 0 && scope <= 7 )
        {
            // try the user level
            try
            {
                if( isUserScope( scope ) )
                {
                    String[] names = getRootForScope( BaseConfiguration.SCOPE_USER ).childrenNames();
                    for( String name : names )
                    {
                        configs.add( get( BaseConfiguration.SCOPE_USER, name ) );
                    }
                }
            }
            catch( BackingStoreException e )
            {
                LogManager.getConfigLogger().error( e );
            }
            catch( SecurityException e )
            {
                // don't do anything - if no read possible do not add the
                // configurations but don't throw exception
            }

            // try the system level
            try
            {
                if( isSystemScope( scope ) )
                {
                    String[] names = getRootForScope( BaseConfiguration.SCOPE_SYSTEM ).childrenNames();
                    for( String name : names )
                    {
                        configs.add( get( BaseConfiguration.SCOPE_SYSTEM, name ) );
                    }
                }
            }
            catch( BackingStoreException e )
            {
                LogManager.getConfigLogger().error( e );
            }
            catch( SecurityException e )
            {
                // don't do anything - if no read possible do not add the
                // configurations but don't throw exception
            }

            // temp configurations
            if( isTempScope( scope ) )
            {
                configs.addAll( tempConfigurations.values() );
            }

            return configs.toArray( new Configuration[configs.size()] );
        }
        throw new IllegalArgumentException( "illegal scope: " + scope );
    }

    @Override
    public InetAddress[] getAvailableIPAddresses()
    {
        try
        {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            ArrayList<InetAddress> ips = new ArrayList<InetAddress>();
            ArrayList<InetAddress> hyperV = new ArrayList<InetAddress>();
            ArrayList<InetAddress> ipv6 = new ArrayList<InetAddress>();
            while( nets.hasMoreElements() )
            {
                NetworkInterface netInterface = nets.nextElement();
                Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
                while( addresses.hasMoreElements() )
                {
                    InetAddress address = addresses.nextElement();
                    // Loopback and IPv6 link-local addresses are never returned.
                    if( address.isLoopbackAddress() )
                    {
                        continue;
                    }
                    boolean v6 = false;
                    if( address instanceof Inet6Address )
                    {
                        Inet6Address v6Address = (Inet6Address)address;
                        if( v6Address.isLinkLocalAddress() )
                        {
                            continue;
                        }
                        try
                        {
                            // Rebuilding from the raw bytes drops the scope id and any host name.
                            // An address that cannot be rebuilt is skipped.
                            address = InetAddress.getByAddress( address.getAddress() );
                        }
                        catch( UnknownHostException e )
                        {
                            continue;
                        }
                        v6 = true;
                    }
                    // Addresses on adapters with this display-name prefix go to the hyperV list,
                    // whether IPv4 or IPv6.
                    if( netInterface.getDisplayName() != null && netInterface.getDisplayName().startsWith( "Hyper-V Virtual Ethernet Adapter" ) )
                    {
                        hyperV.add( address );
                        continue;
                    }
                    if( v6 )
                    {
                        ipv6.add( address );
                    }
                    else
                    {
                        ips.add( address );
                    }
                }
            }
            // The result lists IPv4 first, then IPv6. For example, one IPv4, one IPv6 and one
            // hyperV address give [IPv4, IPv6].
            ips.addAll( ipv6 );
            if( ips.isEmpty() )
            {
                // the hyperV addresses are only used when no other address was found
                ips.addAll( hyperV );
            }
            // Still empty: every interface and address, including loopback, is logged for
            // diagnosis, and an empty array is returned.
            if( ips.isEmpty() )
            {
                Logger logger = LogManager.getConfigLogger();
                logger.error( "No IP address found for this system." );
                nets = NetworkInterface.getNetworkInterfaces();
                while( nets.hasMoreElements() )
                {
                    NetworkInterface netInterface = nets.nextElement();
                    logger.error( "\t" + netInterface );
                    Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
                    while( addresses.hasMoreElements() )
                    {
                        InetAddress address = addresses.nextElement();
                        logger.error( "\t\t" + address );
                    }
                }
            }
            return ips.toArray( new InetAddress[ips.size()] );
        }
        catch( SocketException e )
        {
            LogManager.getConfigLogger().error( e );
            return new InetAddress[0];
        }
    }

    @Override
    public void setCurrent( Configuration config )
    {
        synchronized( getClass() )
        {
            if( config == null )
            {
                // ConfigChangeEvent for null is not expected
                currentConfig = null;
                LogManager.getConfigLogger().debug( "setCurrent(null) was called" );
                config = loadDefaultConfiguration();
            }
            currentConfig = config;
        }
        setCurrentNotify( config );

    }

    /**
     * Notify all listeners when the current Configuration is changed.
     * 
     * @param config The new current Configuration.
     */
    public void setCurrentNotify( Configuration config )
    {
        // config must not be null here.
        int scope = config.getScope();
        String name = config.getName();

        LogManager.getConfigLogger().status( "Setting current configuration to: " + getScopeName( scope ) + "/" + name );

        // Migration happens before the event, so listeners see migrated values.
        migrate( config );


        // now inform everyone who wants to know
        fireConfigurationChangeEvent( config, 0 );
    }

    @Override
    public @Nonnull Configuration getCurrent()
    {
        Configuration current = currentConfig;
        try
        {
            if( current == null )
            {
                boolean notify = false;
                synchronized( getClass() )
                {
                    // check again if another thread has set configuration->
                    current = currentConfig;
                    if( current == null )
                    {
                        // If persistence is not file based, this waits up to 100 × 100 ms (about
                        // 10 s) for the core plugin id. After that it continues anyway. An
                        // interrupt lands in the catch below and is rethrown, since current is
                        // still null.
                        if( !Persistence.isFilePersistence() )
                        {
                            for( int i = 0; i < 100; i++ )
                            {
                                if( ServerPluginManager.getInstance().getCorePluginId() != null )
                                {
                                    break;
                                }
                                Thread.sleep( 100 );
                            }
                        }
                        LogManager.getConfigLogger().debug( "currentConfig was null" );
                        current = loadDefaultConfiguration();
                        //Set time stamp for the default configuration.
                        String timestamp = current.get( "timestamp" );
                        if( timestamp != null )
                        {
                            ((BaseConfiguration)current).timestamp = Long.parseLong( timestamp );
                        }
                        currentConfig = current;
                        notify = true;
                    }
                }
                // Listeners are notified outside the lock, after currentConfig is already
                // published.
                if( notify )
                {
                    setCurrentNotify( current );
                }
            }
        }
        catch( Throwable e )
        {
            try
            {
                LogManager.getConfigLogger().error( e );
            }
            catch( Throwable ex )
            {
                e.printStackTrace( System.err );
            }
            // only rethrow if there is no configuration to return
            if( current == null )
            {
                ErrorCode.throwAny( e );
            }
        }
        return current;
    }

    /**
     * Load the default configuration.
     * 
     * @return The default Configuration.
     */
    private @Nonnull Configuration loadDefaultConfiguration()
    {
        // Order of precedence: the system properties, then NAME_DEFAULT in its default scope, then
        // an existing "<temporary default>". Failing all of those, a new configuration is created:
        // in the default scope if it is writable, otherwise as "<temporary default>" in temp
        // scope.
        Configuration tempConfig = getConfigurationFromSystemProperties();
        if( tempConfig != null )
        {
            return tempConfig;
        }

        int defaultConfigScope = ConfigurationUtils.getDefaultConfigScope(NAME_DEFAULT);
        // This is the same class lock used by setCurrent, getCurrent and createConfiguration. It
        // is reentrant, so the create() call below can take it again. It keeps two threads from
        // both creating the default.
        synchronized( getClass() )
        {
            tempConfig = get( defaultConfigScope, NAME_DEFAULT );
            if( tempConfig != null )
            {
                return tempConfig;
            }
            else
            {
                // check if <temporary default> does exist already
                tempConfig = get( BaseConfiguration.SCOPE_TEMP, "<temporary default>" );
                if( tempConfig != null )
                {
                    return tempConfig;
                }
                // we have no default configuration in normal scope!!!
                Logger logger = LogManager.getConfigLogger();
                logger.setLogLevel( 3 );
                boolean writeable = preferencesProvider.isWriteable( defaultConfigScope );
                if( writeable )
                {
                    logger.warn( "No '" + NAME_DEFAULT + "' configuration could be found! Creating it now." );
                    // try to create the config
                    tempConfig = create( defaultConfigScope, NAME_DEFAULT );
                }
                else
                {
                    logger.warn( "No '" + NAME_DEFAULT
                        + "' configuration could be found! Creating a default, temporary(!) configuration called <temporary default>..." );
                    tempConfig = create( BaseConfiguration.SCOPE_TEMP, "<temporary default>" );
                }
            }
        }
        return tempConfig;
    }

    /**
     * test for properties that need to be overridden by system props
     * 
     * @return a configuration if needed, null else
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "No client input is used" )
    private Configuration getConfigurationFromSystemProperties()
    {
        // maybe we have a system property
        String configInSystem;
        String configfileInSystem;
        try
        {
            configInSystem = System.getProperty( "clearreports.config" );
            configfileInSystem = System.getProperty( "clearreports.configfile" );
        }
        catch( SecurityException e )
        {
            configInSystem = null;
            configfileInSystem = null;
        }

        Logger logger = LogManager.getConfigLogger();
        if( configInSystem != null )
        {
            /*
             * The value starts with the scope, followed by a slash and the config name.
             */
            int scope = 0;
            // Only the prefix is checked, case-insensitively. Whatever lies between the prefix and
            // the first slash is ignored. For example, "user/myconfig" gives scope 2 and name
            // "myconfig", and "TEMP/ x " gives scope 4 and name "x".
            String upperCase = configInSystem.toUpperCase();

            if( upperCase.startsWith( "SYSTEM" ) )
            {
                scope = 1;
            }
            else if( upperCase.startsWith( "USER" ) )
            {
                scope = 2;
            }
            else if( upperCase.startsWith( "TEMP" ) )
            {
                scope = 4;
            }

            if( scope != 0 )
            {
                int pos = configInSystem.indexOf( '/' );
                if( pos != -1 )
                {
                    String configname = configInSystem.substring( pos + 1 ).trim();

                    logger.status( "setting configuration from system property: " + configInSystem );
                    try
                    {
                        if( !ConfigurationManager.isReadable( scope ) )
                        {
                            logger.error( "The scope '" + getScopeName( scope ) + "' not readable!!!" );
                        }
                        else
                        {
                            // A missing configuration is created only if its scope is writable.
                            // Otherwise this falls through to the file property.
                            Configuration cfg = get( scope, configname );
                            if( cfg != null )
                            {
                                return cfg;
                            }
                            logger.warn( "No config could be found at '" + configInSystem + "'!!!" );
                            if( !ConfigurationManager.isWriteable( scope ) )
                            {
                                logger.warn( "The scope '" + getScopeName( scope ) + "' is not writable!!!" );
                            }
                            else
                            {
                                logger.info( "Create the configuration '" + configInSystem + "'!!!" );
                                cfg = create( scope, configname );
                                return cfg;
                            }
                        }
                    }
                    catch( SecurityException e )
                    {
                        // handle it in a quiet and nice way
                        logger.error( "encountered SecurityException while trying to access " + configInSystem + "!" );
                        logger.error( e );
                    }
                }
                else
                {
                    logger.error( "no slash found in '" + configInSystem + "' - ClearReports.config should have a form such as 'USER/myconfig'" );
                }
            }
            else
            {
                logger.error( "scope could not be parsed from '" + configInSystem + "' - ClearReports.config should start with 'SYSTEM' or 'USER', e.g. 'USER/myconfig'" );
            }
        }

        // The file property is only consulted when the config property is absent or yielded
        // nothing. Its contents become the temp configuration "<imported config>", replacing any
        // earlier one of that name.
        if( configfileInSystem != null )
        {
            URL url = IOFunctions.getURLFromString( configfileInSystem );
            if( url != null )
            {
                try
                {
                    logger.status( "manually importing " + configfileInSystem + " and using as configuration..." );
                    InputStream is = url.openStream();
                    String name = "<imported config>";
                    importFromStream( BaseConfiguration.SCOPE_TEMP, name, is );
                    Configuration temp = get( BaseConfiguration.SCOPE_TEMP, name );
                    return (BaseConfiguration)temp;
                }
                catch( IOException e )
                {
                    LogManager.getConfigLogger().error( e );
                }
                catch( SecurityException e )
                {
                    LogManager.getConfigLogger().error( e );
                }
            }
            else
            {
                LogManager.getConfigLogger().error( "could not find properties file at location given: " + configfileInSystem );
            }
        }
        return null;
    }

    @Override
    public void importFromStream( int destScope, String destName, InputStream in ) throws SecurityException, IOException
    {
        // read in the properties from the stream
        Properties props = new Properties();
        // stringPropertyNames() returns a separate set, so removing keys while looping over it is
        // allowed. For example, "a/b=1" is dropped and "ab=1" kept.
        props.load( in );
        // remove any properties that contain a '/', as this will make the put fail
        for( String key : props.stringPropertyNames() )
        {
            if( key.contains( "/" ) )
            {
                props.remove( key );
            }
        }
        Configuration config = null;

        // do it outside the delegated put statement, we need to suppress
        // the firing
        firingSuppressed = true;
        try
        {
            // This uses createConfiguration, not create(). So there is no name check, no existence
            // check and no creation event. An existing configuration with the same scope and name
            // is overwritten by the put below. The only event is type 4.
            config = createConfiguration( destScope, destName );
            // this creates the configuration, but it will be without any properties right now
            config.putAll( props );

            // Migration runs before put so that migrated values are what reach storage. An empty
            // stream leaves the configuration empty, and migrate() skips it.
            migrate( config );

            // now store it to persistent storage
            put( destScope, destName, config );

        }
        finally
        {
            // now the config is populated, we can decide which event needs to be fired
            // so firing is no longer suppressed
            firingSuppressed = false;
        }
        fireConfigurationChangeEvent( config, 4 );
    }

    @Override
    public void put( int scope, String name, Configuration src ) throws SecurityException
    {
        Configuration oldConfig = null;
        if( src != null )
        {
            // store the timestamp which was only held in memory
            src.put( "timestamp", String.valueOf( ((BaseConfiguration)src).timestamp ) );
        }
        if( scope == BaseConfiguration.SCOPE_TEMP )
        {
            if( src == null )
            {
                oldConfig = tempConfigurations.remove( name );
                migratedConfigurations.remove( oldConfig );
            }
            else
            {
                // The temp map always holds a TempConfiguration whose name equals its key. Any
                // other object, or a mismatched name, is copied into a new one.
                if( !(src instanceof TempConfiguration) || !name.equals( src.getName() ) )
                {
                    // need to create a real TempConfiguration
                    Configuration newSrc = new TempConfiguration( name );
                    newSrc.putAll( src.getProperties() );
                    src = newSrc;
                }
                tempConfigurations.put( name, src );
                oldConfig = src;
            }
        }
        else
        {
            // store the old Configuration for the fire which comes later
            oldConfig = get( scope, name );

            try
            {
                Preferences rootForScope = getRootForScope( scope );
                if( src != null )
                {
                    Properties props = src.getProperties();
                    if( rootForScope.nodeExists( name ) )
                    {
                        Preferences source = rootForScope.node( name );
                        source.clear();
                    }
                    // replacePreferences clears the node again and flushes it. Child nodes are not
                    // touched by clear().
                    replacePreferences( rootForScope.node( name ), props );
                }
                else
                {
                    if( rootForScope.nodeExists( name ) )
                    {
                        Preferences source = rootForScope.node( name );
                        source.removeNode();
                        // The deletion is logged only when a node was actually removed.
                        SystemEventLog.ConfigurationDeleted.log( ConfigurationUtils.describe( scope, name ) );
                    }
                    migratedConfigurations.remove( oldConfig );
                }
                // Flushing the root persists node creation and removal.
                rootForScope.flush();
            }
            catch( BackingStoreException e )
            {
                LogManager.getConfigLogger().error( e );
            }

        }

        // has the current config changed?
        if( currentConfig != null && currentConfig.getName().equals( name ) && currentConfig.getScope() == scope )
        {
            // we need to reset the current config
            if( src != null )
            {
                // this will make sure that we have the current config again
                currentConfig = loadDefaultConfiguration();
                // Set timestamp for the default configuration.
                String timestamp = currentConfig.get( "timestamp" );
                if( timestamp != null )
                {
                    long time = Long.parseLong( timestamp );
                    ((BaseConfiguration)currentConfig).timestamp = time;
                }

            }
            else
            {
                // no new src->wipe it
                setCurrent( null );
            }
        }

        // Only a deletion of something that existed fires type 3. A store fires nothing here.
        if( src == null && oldConfig != null )
        {
            fireConfigurationChangeEvent( oldConfig, 3 );
        }
    }

    @Override
    public void rename( int srcScope, String srcName, int destScope, String destName ) throws SecurityException
    {
        // The destination receives type 5, then the source receives type 3. If the delete throws,
        // the copy remains.
        copy( srcScope, srcName, destScope, destName );
        delete( srcScope, srcName );
    }

    @Override
    public Configuration setTemporaryProperties( Properties props )
    {
        // The name is fixed, so each call replaces the previous "<temp copy>". It goes straight
        // into the map, without the timestamp property or the rewrapping done by put(). It becomes
        // current and fires type 0.
        String name = "<temp copy>";
        Configuration tmpConfig = createConfiguration( 4, name );
        tempConfigurations.put( name, tmpConfig );
        tmpConfig.putAll( props );
        setCurrent( tmpConfig );
        return tmpConfig;
    }

    @Override
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check it" )
    public Configuration setTemporaryPropertiesFromURL( URL propsURL ) throws IOException
    {
        Properties props = new Properties();
        // If loading fails, the exception propagates and the current configuration is unchanged.
        try (InputStream in = propsURL.openStream())
        {
            props.load( in );
        }
        return setTemporaryProperties( props );
    }

    /**
     * create a Preferences based Configuration object for the given scope and name
     * 
     * @param scope the scope of the configuration
     * @param name the name of the configuration
     * @return the Configuration object
     */
    protected @Nonnull BaseConfiguration createConfiguration( int scope, String name )
    {
        BaseConfiguration result;
        if( scope == BaseConfiguration.SCOPE_TEMP )
        {
            result = new TempConfiguration( name );
        }
        else
        {
            Preferences root = getRootForScope( scope );
            Preferences node;
            synchronized( getClass() )
            {
                // node() creates the node if it is absent, so this also makes an empty node for a
                // new name.
                node = root.node( name );
            }
            BackingStore store = createPreferencesAccessor( node );
            result = new BaseConfiguration( store, scope, name );
        }
        return result;
    }

    private void migrate( Configuration config )
    {
        // Configurations in non-writable scopes are neither migrated nor recorded, so migrators
        // added later skip them too.
        if( !preferencesProvider.isWriteable( config.getScope() ) )
        {
            return;
        }
        if( config.isEmpty() )
        {
            // skip empty configurations, as they cannot be migrated before they
            // are populated
            return;
        }
        for( ConfigurationMigrator migrator : migrators )
        {
            migrator.migrate( config );
        }
        // Recorded so that a migrator added later is applied to this configuration as well.
        migratedConfigurations.put( config, config );
    }

    /**
     * gets the {@link ChunkingPreferencesStore} accessor for a normal Properties node
     * <p>
     * This provides an entry point for sub classes to override.
     * 
     * @param node the Preferences node which the {@link ChunkingPreferencesStore} wraps
     * @return the {@link ChunkingPreferencesStore} that now wraps the {@link Preferences} node
     */
    protected BackingStore createPreferencesAccessor( Preferences node )
    {
        return new ChunkingPreferencesStore( node );
    }

    /**
     * replaces all Preferences values of a node with the Property entries of a properties file
     * 
     * @param source the source containing the original content of the Preferences
     * @param replacement the replacement Properties file
     * @throws BackingStoreException in case of some non-recoverable backing store error
     */
    protected void replacePreferences( Preferences source, Properties replacement ) throws BackingStoreException
    {
        source.clear();
        BackingStore store = createPreferencesAccessor( source );
        for( String key : (Set<String>)(Set)replacement.keySet() )
        {
            store.put( key, replacement.getProperty( key ) );
        }
        // This persists the new values of this node.
        source.flush();
    }

    private static boolean isTempScope( int scope )
    {
        return (scope & 4) != 0;
    }

    private static boolean isSystemScope( int scope )
    {
        return (scope & 1) != 0;
    }

    @Override
    public void addConfigurationChangeListener( ConfigurationChangeListener listener )
    {
        if( listener == null )
        {
            throw new IllegalArgumentException( "null is not allowed as a listener" );
        }
        // Duplicates are judged by equals(). Removing a listener that is absent has no effect.
        if( listeners.contains( listener ) )
        {
            throw new IllegalArgumentException( "listener has already been added" );
        }
        listeners.add( listener );
    }

    @Override
    public void removeConfigurationChangeListener( ConfigurationChangeListener listener )
    {
        if( listener == null )
        {
            throw new IllegalArgumentException( "null can not be removed" );
        }
        listeners.remove( listener );
    }

    /**
     * Fires a {@link ConfigurationChangeEvent}. The event's current flag is set to true if it is about the same Configuration as currentConfig.
     * 
     * @param config the changed Configuration
     * @param type the event type
     */
    protected void fireConfigurationChangeEvent( Configuration config, int type )
    {
        // Suppressed events are dropped, not queued.
        if( firingSuppressed )
        {
            return;
        }

        boolean current = isCurrentConfiguration( config );

        ConfigurationChangeEvent event = new ConfigurationChangeEvent( config, current, type );
        notifyListeners( event );
    }

    void notifyListeners( ConfigurationChangeEvent event )
    {
        RuntimeException exception = null;
        // Every listener runs even if an earlier one throws. For example, if A and C of A, B, C
        // throw, A's exception is rethrown with C's attached as suppressed.
        for( ConfigurationChangeListener listener : listeners.toArray( new ConfigurationChangeListener[0] ) )
        {
            try
            {
                listener.configurationChanged( event );
            }
            catch( RuntimeException e )
            {
                if( exception == null )
                {
                    exception = e;
                }
                else
                {
                    exception.addSuppressed( e );
                }
                LogManager.getConfigLogger().error( e );
            }
        }
        if( exception != null )
        {
            throw exception;
        }
    }

    /**
     * Fires a {@link ConfigurationModificationEvent}. If requested and the modification concerns the current, non temporary Configuration, a
     * system event is logged and the Configuration is flushed asynchronously.
     * 
     * @param config The modified Configuration.
     * @param keys The modified keys.
     * @param log Log a system event?
     */
    void fireModificationEvent( Configuration config, List<String> keys, boolean log )
    {
        if( firingSuppressed )
        {
            return;
        }

        boolean current = isCurrentConfiguration( config );

        ConfigurationModificationEvent event = new ConfigurationModificationEvent( config, current, keys );
        notifyListeners( event );

        // Logging and flushing happen only when requested, for the current, non-temp
        // configuration. For example, one key gives "\"port\"", and two keys give "[a, b]".
        if( log && current && config.getScope() != 4 )
        {
            final Object details = keys.size() == 1 ? "\"" + keys.get( 0 ) + "\"" : keys;
            SystemEventLog.ConfigurationChanged.log( details );
            // The flush runs on the common pool after 100 ms. Its failures are only logged.
            ForkJoinPool.commonPool().execute( () -> {
                try
                {
                    Thread.sleep( 100 );
                    config.flush();
                }
                catch( Exception e )
                {
                    LogManager.getConfigLogger().error( e );
                }
            } );
        }
    }

    /**
     * The given Configuration is current when both scope and name are equal to currentConfig's. For temp configurations this is not enough -> the
     * Configuration-Objects must be identical.
     * 
     * @param config the Configuration to check
     */
    private boolean isCurrentConfiguration( Configuration config )
    {
        // Non-temp configurations get a fresh object from every get(), so they are matched by
        // scope and name. Temp names can repeat: "<temp copy>" is replaced on each
        // setTemporaryProperties call. For temp scope the instance must also be identical, so a
        // replaced instance with the same name is not reported as current.
        boolean current = currentConfig != null && currentConfig.getScope() == config.getScope() && currentConfig.getName().equals( config.getName() );
        if( config.getScope() == BaseConfiguration.SCOPE_TEMP )
        {
            current &= config == currentConfig;
        }
        return current;
    }

    @Override
    public void addConfigurationMigrator( ConfigurationMigrator migrator )
    {
        if( migrator == null )
        {
            throw new IllegalArgumentException( "null is not allowed as a migrator" );
        }
        migrators.add( migrator );
        Configuration[] configurations;
        // Iterating a synchronized map needs the map's own lock, so a snapshot is taken under it
        // and migration runs outside it.
        synchronized( migratedConfigurations )
        {
            configurations = migratedConfigurations.keySet().toArray( new Configuration[migratedConfigurations.size()] );
        }
        for( Configuration configuration : configurations )
        {
            if( configuration != null )
            {
                migrator.migrate( configuration );
            }
        }
    }

    @Override
    public void removeConfigurationMigrator( ConfigurationMigrator migrator )
    {
        // effects of an already applied migrator are not reverted
        migrators.remove( migrator );
    }


    @Override
    public void stopImpl()
    {
    }
}
