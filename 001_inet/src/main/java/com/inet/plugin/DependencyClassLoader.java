/*
 * Loads the classes and resources of one plugin by routing each name through a table of package
 * prefixes. The loader registered for the longest matching prefix gets the request first; the JDK
 * platform loader and the plugin's own jars serve the rest. getPackageLoader does the prefix
 * lookup that loadClass, getResource, getResources and getClassLoaderOfResource share. With
 * translations on, getResource first looks in an in-memory copy of the plugin's translation zip.
 * readTranslation reads that copy lazily, the volatile translation field caches it and
 * clearTranslation drops it.
 */
package com.inet.plugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nullable;

/**
 * The class loader of a plugin. Classes and resources of a registered package are loaded by the class loader
 * registered for that package (the core, a dependency or this loader itself); all others come from the JDK and the
 * jars of the plugin. With translations enabled, the properties files of the translation archive of the plugin
 * (plugins/translation/&lt;id&gt;.translation.zip) replace the resources of the same name.
 */
public class DependencyClassLoader extends URLClassLoader
{
    /**
     * Lets the JVM lock per class name instead of on the whole loader; getClassLoadingLock in
     * loadClass relies on this.
     */
    static
    {
        registerAsParallelCapable();
    }

    private final String                   pluginId;

    private final boolean                  translations;

    /**
     * Maps a package prefix to the loader that owns it. It is concurrent so that registrations can
     * happen while other threads load classes. The empty key catches every name that no longer
     * prefix matches.
     */
    private final Map<String, ClassLoader> packages = new ConcurrentHashMap<>();

    /**
     * The properties files of the translation archive, null if not read yet.
     */
    private volatile Map<String, byte[]>   translation;

    /**
     * Create a class loader for the jars of a plugin. Only the JDK and the registered packages are visible besides the
     * jars.
     * 
     * @param urls the jars of the plugin
     * @param pluginId the id of the plugin
     * @param translations true to use the translation archive of the plugin
     */
    public DependencyClassLoader( URL[] urls, String pluginId, boolean translations )
    {
        // The platform loader as parent hides the application class path, so besides the plugin
        // jars only JDK classes and registered packages are visible.
        this( urls, ClassLoader.getPlatformClassLoader(), pluginId, translations );
    }

    /**
     * Create a class loader for the jars of a plugin.
     * 
     * @param urls the jars of the plugin
     * @param parent the parent class loader
     * @param pluginId the id of the plugin
     * @param translations true to use the translation archive of the plugin
     */
    public DependencyClassLoader( URL[] urls, ClassLoader parent, String pluginId, boolean translations )
    {
        super( "plugin " + pluginId, urls, parent );
        this.pluginId = pluginId;
        this.translations = translations;
    }

    /**
     * Register the class loader for a package and its sub packages. The longest registered package wins. The empty
     * name registers all packages.
     * 
     * @param pkg the package name, e.g. "com.inet.lib"
     * @param loader the class loader for the package
     */
    public void addClassLoader( String pkg, ClassLoader loader )
    {
        packages.put( pkg, loader );
    }

    /**
     * @return the id of the plugin
     */
    public String getPluginId()
    {
        return pluginId;
    }

    /**
     * Forget the read translation archive, so that changed translations are read again.
     */
    public void clearTranslation()
    {
        // The next lookup of a properties file reads the archive again; until then a new or
        // changed archive is not seen.
        translation = null;
    }

    /**
     * Find the class loader that holds the given resource.
     * 
     * @param path the resource path, e.g. "com/inet/x/Messages.properties"
     * @return the class loader or null if the resource is not found
     */
    public @Nullable ClassLoader getClassLoaderOfResource( String path )
    {
        // The path is turned into a dotted name so the same prefix table serves resources. The
        // file suffix becomes one more segment and is stripped first.
        ClassLoader loader = getPackageLoader( path.replace( '/', '.' ) );
        if( loader instanceof DependencyClassLoader && loader != this )
        {
            // When another plugin loader owns the package, its answer is final, including null.
            return ((DependencyClassLoader)loader).getClassLoaderOfResource( path );
        }
        if( loader != null && loader != this && loader.getResource( path ) != null )
        {
            return loader;
        }
        if( findResource( path ) != null )
        {
            return this;
        }
        ClassLoader parent = getParent();
        return parent != null && parent.getResource( path ) != null ? parent : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Class<?> loadClass( String name, boolean resolve ) throws ClassNotFoundException
    {
        // The lock is per name because the loader is parallel capable; the check for an already
        // defined class has to happen inside it.
        synchronized( getClassLoadingLock( name ) )
        {
            Class<?> cls = findLoadedClass( name );
            if( cls == null )
            {
                ClassLoader loader = getPackageLoader( name );
                if( loader == this )
                {
                    // A package registered to this loader itself is defined from its own jars
                    // only, without asking the parent first. A ClassNotFoundException here is not
                    // caught.
                    cls = findClass( name );
                }
                else if( loader != null )
                {
                    try
                    {
                        cls = loader.loadClass( name );
                    }
                    catch( ClassNotFoundException ex )
                    {
                        // not exported by the package owner, try the plugin itself
                    }
                }
                if( cls == null )
                {
                    // Reached for unregistered packages, or when the owner lacks the class. The
                    // lookup asks the platform parent first and then the plugin jars. false is
                    // passed because resolve is applied once below.
                    cls = super.loadClass( name, false );
                }
            }
            if( resolve )
            {
                resolveClass( cls );
            }
            return cls;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getResource( String name )
    {
        // A translated properties file wins over every other source, even over the package owner.
        URL url = findTranslation( name );
        if( url != null )
        {
            return url;
        }
        ClassLoader loader = getPackageLoader( name.replace( '/', '.' ) );
        if( loader == this )
        {
            url = findResource( name );
        }
        else if( loader != null )
        {
            url = loader.getResource( name );
        }
        // Without an owner, or when the owner has nothing, the standard parent-first search runs.
        return url != null ? url : super.getResource( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Enumeration<URL> getResources( String name ) throws IOException
    {
        ClassLoader loader = getPackageLoader( name.replace( '/', '.' ) );
        if( loader != null && loader != this )
        {
            // The owner's resources replace the default search only if there is at least one; the
            // two results are never merged.
            Enumeration<URL> urls = loader.getResources( name );
            if( urls.hasMoreElements() )
            {
                return urls;
            }
        }
        return super.getResources( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return "DependencyClassLoader[" + pluginId + "]";
    }

    /**
     * Find the class loader of the longest registered package of a class or resource name.
     * 
     * @param name the dotted name of the class or resource
     * @return the class loader or null
     */
    private ClassLoader getPackageLoader( String name )
    {
        // With no registrations, every lookup falls back to the default delegation.
        if( packages.isEmpty() )
        {
            return null;
        }
        String pkg = name;
        while( true )
        {
            // Walks from the longest prefix to the shortest. For "com.inet.lib.Foo" it tries
            // "com.inet.lib", "com.inet", "com" and finally "", and returns the first registered
            // loader, or null when even "" has none.
            int idx = pkg.lastIndexOf( '.' );
            pkg = idx < 0 ? "" : pkg.substring( 0, idx );
            ClassLoader loader = packages.get( pkg );
            if( loader != null || pkg.isEmpty() )
            {
                return loader;
            }
        }
    }

    /**
     * Find a properties file in the translation archive of the plugin.
     * 
     * @param name the resource name
     * @return the URL of the translated file or null
     */
    private URL findTranslation( String name )
    {
        // Only .properties resources are ever translated, and only when the loader was created
        // with translations enabled.
        if( !translations || !name.endsWith( ".properties" ) )
        {
            return null;
        }
        Map<String, byte[]> entries = translation;
        if( entries == null )
        {
            // A null result means the plugin manager has no core plugin yet. It is not cached, so
            // the next call tries the archive again; an empty map, by contrast, is cached.
            entries = readTranslation();
            if( entries == null )
            {
                return null;
            }
            translation = entries;
        }
        // Zip entry names are matched against the full resource name, so an entry must be stored
        // as, for example, "com/inet/x/Messages.properties".
        byte[] data = entries.get( name );
        if( data == null )
        {
            return null;
        }
        try
        {
            // The URL carries its own handler that serves the cached bytes, so opening it never
            // touches the file system. Each stream starts at the beginning of the same array.
            return URL.of( URI.create( "translation:/" + pluginId + '/' + name ), new URLStreamHandler()
            {
                @Override
                protected URLConnection openConnection( URL u )
                {
                    return new URLConnection( u )
                    {
                        @Override
                        public void connect()
                        {
                            // the data is in memory
                        }

                        @Override
                        public InputStream getInputStream()
                        {
                            return new ByteArrayInputStream( data );
                        }
                    };
                }
            } );
        }
        catch( IOException | IllegalArgumentException ex )
        {
            // If the URL can not be built, the lookup behaves as if there were no translation.
            return null;
        }
    }

    /**
     * Read the properties files of the translation archive.
     * 
     * @return the content by the resource name, empty if there is no archive, null if the plugin directories are not
     *         known yet
     */
    private Map<String, byte[]> readTranslation()
    {
        Map<String, byte[]> entries = new HashMap<>();
        try
        {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            if( spm.getCorePluginId() == null )
            {
                return null;
            }
            // The archive is <translations dir>/<plugin id>.translation.zip; if that file is
            // missing, the map stays empty.
            File file = new File( spm.getTranslationsDir().getAbsolutePath(), pluginId + ".translation.zip" );
            if( file.isFile() )
            {
                try( ZipFile zip = new ZipFile( file ) )
                {
                    Enumeration<? extends ZipEntry> zipEntries = zip.entries();
                    while( zipEntries.hasMoreElements() )
                    {
                        ZipEntry entry = zipEntries.nextElement();
                        try( InputStream in = zip.getInputStream( entry ) )
                        {
                            // Every entry is read fully into memory, not only the properties
                            // files; the key is the entry's path inside the zip.
                            entries.put( entry.getName(), in.readAllBytes() );
                        }
                    }
                }
            }
        }
        catch( Throwable th )
        {
            // without a readable archive the resources of the plugin are used
        }
        return entries;
    }
}
