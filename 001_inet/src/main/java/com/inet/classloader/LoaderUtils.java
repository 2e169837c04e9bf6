package com.inet.classloader;

import com.inet.classloader.jnlp.BaseUpdateableClassLoader;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.lib.io.URLProtocolManager;
import com.inet.lib.io.data.Handler;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.DependencyClassLoader;
import com.inet.plugin.InetcoreServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.TriFunction;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.TransformerFactory;

/**
 * Utility class for ClassLoading
 */
public class LoaderUtils {

    /**
     * Function that loads a resource bundle. In a named module the default lookup is used, otherwise a lookup with a custom control.
     */
    private static TriFunction<@Nonnull String, @Nonnull Locale, @Nonnull ClassLoader, ResourceBundle> bundleFactory;

    /**
     * Starts as this class's own loader. The static block replaces it with an
     * UpdateableClassLoaderImpl wrapper, unless a SecurityException leaves the original in place.
     */
    private static ClassLoader updateableClassLoader;

    /**
     * Filled by the first newSaxParserFactory call. Every later call returns this same instance.
     */
    private static SAXParserFactory saxParserFactory;

    /**
     * Filled by the first newXMLOutputFactory call. Every later call returns this same instance.
     */
    private static XMLOutputFactory xmlOutputFactory;

    /**
     * Maps a plugin id to the bundle paths recorded for it. Both levels are concurrent, so sets
     * can grow while callers read them.
     */
    private static final Map<String, Set<String>> loadedBundles = new ConcurrentHashMap<>();

    /**
     * Every bundle path seen once, across all class loaders. A path is recorded under at most one
     * plugin id: the one from its first successful load.
     */
    private static final Set<String> loadedBundleNames = ConcurrentHashMap.newKeySet();

    static {
        // ResourceBundle.getBundle with a Control throws UnsupportedOperationException when called
        // from a named module. So the custom Control is only used on the class path.
        if (LoaderUtils.class.getModule().isNamed()) {
            bundleFactory = ResourceBundle::getBundle;
        } else {
            ResourceBundle.Control control = new ResourceBundle.Control()
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public Locale getFallbackLocale(String baseName, Locale locale)
                {
                    /* no fallback locale (this will find Messages.properties instead Messages_en.properties) */
                    return null;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public List<String> getFormats(String baseName)
                {
                    /* overwritten to remove Class support, only properties files are used */
                    return FORMAT_PROPERTIES;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public long getTimeToLive(String baseName, Locale locale)
                {
                    /* in debug mode the bundles expire every 5 seconds, otherwise the default is used */
                    return DebugUtils.DEBUG ? 5000 : super.getTimeToLive(baseName, locale);
                }

                // Returning null tells ResourceBundle that this locale candidate does not exist,
                // so the next candidate is tried.
                @Override
                public ResourceBundle newBundle(String baseName,
                                                Locale locale,
                                                String format,
                                                ClassLoader loader,
                                                boolean reload) throws IllegalAccessException, InstantiationException, IOException {
                    if (!DebugUtils.DEBUG) { // for release builds we can use the standard loading
                        return super.newBundle(baseName, locale, format, loader, reload);
                    }
                    // in debug mode we load the properties file without caching
                    String bundleName = toBundleName(baseName, locale);
                    String resourceName = toResourceName(bundleName, "properties");
                    URL url = loader.getResource(resourceName);
                    if (url == null) {
                        return null;
                    }
                    URLConnection connection = url.openConnection();
                    // Reads the file through a fresh connection, so an edited properties file is
                    // seen once the 5 second time-to-live has expired.
                    connection.setUseCaches(false);
                    try (InputStream inputStream = connection.getInputStream()) {
                        return new PropertyResourceBundle(inputStream);
                    }
                }
            };
            bundleFactory = (bundleName, locale, loader) -> {
                return ResourceBundle.getBundle(bundleName, locale, loader, control);
            };
        }

        // The loader of this class is the starting point that gets wrapped below.
        updateableClassLoader = LoaderUtils.class.getClassLoader();

        final Logger configLogger = LogManager.getConfigLogger();

        // The protocol registration, class loader creation, property reads and driver registration
        // run with this class's permissions, whatever code first triggered class initialization.
        AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            @Override
            public Object run()
            {

                URLProtocolManager.register("data", new com.inet.lib.io.data.Handler());

                try {
                    // A loader that is already a BaseUpdateableClassLoader is wrapped directly.
                    // Any other loader is first wrapped in a UrlUpdateableClassLoader. Either way
                    // the result is an UpdateableClassLoaderImpl.
                    if (updateableClassLoader instanceof BaseUpdateableClassLoader) {
                        if (configLogger.isDebug()) {
                            configLogger.debug("Use parent classloader as updatable: "
                                               + updateableClassLoader.getClass().getName());
                        }
                        updateableClassLoader = new UpdateableClassLoaderImpl((BaseUpdateableClassLoader)updateableClassLoader);
                    } else {
                        if (configLogger.isDebug()) {
                            configLogger.debug("Parent classloader is " + updateableClassLoader
                                               + ". Use URLUpdateableClassLoader.");
                        }
                        updateableClassLoader =
                                new UpdateableClassLoaderImpl(new UrlUpdateableClassLoader(updateableClassLoader));
                    }
                } catch (SecurityException se) {
                    // updateableClassLoader stays this class's own loader.
                    // addLibrariesToClassLoader then adds URLs only if that loader is itself an
                    // UpdateableClassLoader.
                    if (configLogger.isWarning()) {
                        configLogger.warn("[UpdateableClassLoader] no UpdateableClassLoader available");
                        configLogger.warn(se);
                    }
                }
                // Load libraries
                loadLibraries();

                DriverManager.getLoginTimeout(); // ensures the DriverManager is initialized before we load our own drivers

                // Drivers are looked up through the updateable loader after loadLibraries, so
                // drivers in added lib jars are found. DriverManager only hands a driver to
                // callers whose class loader can see the driver's class. The DelegatingDriver
                // wrapper is loaded by this class's loader, which makes drivers from added jars
                // usable.
                Iterator<Driver> it = ServiceLoader.load(Driver.class, updateableClassLoader).iterator();
                while (it.hasNext()) {
                    try {
                        Driver d = it.next();
                        configLogger.debug("Register driver: " + d.getClass().getName());
                        DriverManager.registerDriver(new DelegatingDriver(d));
                    } catch (Throwable ex) {
                        configLogger.debug(ex.toString());
                    }
                }

                return null;
            }
        });
    }

    /**
     * Gets the classloader used to load all classes and resources.
     *
     * @return the class loader
     */
    public static ClassLoader getUpdateableClassLoader()
    {
        // This is the original class loader of LoaderUtils if wrapping failed with a
        // SecurityException.
        return updateableClassLoader;
    }

    /**
     * Search for a class.</br>
     * The order of the classLoaders used for find a class is:
     * <ol>
     * <li>In the classpath including the libraries set any lib-directory</li>
     * <li>The classLoader of the given source</li>
     * <li>The classLoader of the current Thread</li>
     * <li>The classLoaders of the loaded plugins</li>
     * </ol>
     *
     * @param name the class name.
     * @param source the source that should be used for the class loader.
     * @return the class value.
     * @throws ClassNotFoundException If the class was not found
     */
    public static Class<?> classForName(String name, @Nullable Object source) throws ClassNotFoundException
    {
        // The search order is: updateable loader, then the source's loader, then the context
        // loader, then each plugin loader. The identity checks skip a loader that was already
        // tried.
        final ClassLoader updateableClassLoader = getUpdateableClassLoader();
        try {
            return loadClassFrom(name, updateableClassLoader);
        } catch (ClassNotFoundException ex) {
            // The thrown exception is the last failure among the first three loaders. Plugin
            // loader failures never replace it.
            ClassNotFoundException exStored = ex;
            ClassLoader source_cl = null;
            if (source != null) {
                source_cl = toClassLoader(source);
                if (updateableClassLoader != source_cl) {
                    try {
                        return loadClassFrom(name, source_cl);
                    } catch (ClassNotFoundException e) {
                        exStored = e;
                    }
                }
            }
            ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
            if (updateableClassLoader != currentClassLoader && source_cl != currentClassLoader) {
                try {
                    // A null context loader makes Class.forName use the bootstrap loader.
                    return loadClassFrom(name, currentClassLoader);
                } catch (ClassNotFoundException e) {
                    exStored = e;
                }
            }
            ServerPluginManager serverPlugin = ServerPluginManager.getInstance();
            // Plugins are tried in the order getLoadedPlugins returns them, and the first hit
            // wins. Any Throwable, including one from a missing description, moves on to the next
            // plugin.
            for (String loadedPlugin : serverPlugin.getLoadedPlugins()) {
                try {
                    return loadClassFrom(name, serverPlugin.getPluginDescription(loadedPlugin).getClassLoader());
                } catch (Throwable e1) {
                    // ignore
                }
            }
            throw exStored;
        }
    }

    /**
     * Returns the class loader of the source. If the source is a Class then the class's classloader, if it is a ClassLoader then the
     * ClassLoader itself, otherwise the classloader of the source's class.
     *
     * @param source the source that should be used for the class loader.
     * @return the class loader to use
     */
    private static @Nonnull ClassLoader toClassLoader(@Nonnull Object source)
    {
        // Class is final, so this test is equivalent to instanceof Class.
        if (source.getClass() == Class.class) {
            return ((Class<?>)source).getClassLoader();
        } else if (source instanceof ClassLoader) {
            return (ClassLoader)source;
        } else {
            return source.getClass().getClassLoader();
        }
    }

    /**
     * @see ClassLoader#getResources(String)
     * @param name the path
     * @param source the source that should be used for the class loader
     * @return an enumeration of list of urls
     * @throws IOException if an error occurs
     */
    public static Enumeration<URL> getResources(String name, @Nullable Object source) throws IOException
    {
        // The set drops URLs that several loaders report, for example through a shared parent. As
        // a HashSet it does not keep loader order.
        Set<URL> values = new HashSet<>();
        ClassLoader virtualClassLoader = getUpdateableClassLoader();
        Enumeration<URL> resources = virtualClassLoader.getResources(name);
        while (resources.hasMoreElements()) {
            values.add(resources.nextElement());
        }
        ClassLoader sourceLoader = null;
        if (source != null) {
            sourceLoader = toClassLoader(source);
            if (virtualClassLoader != sourceLoader) {
                resources = sourceLoader.getResources(name);
                while (resources.hasMoreElements()) {
                    values.add(resources.nextElement());
                }
            }
        }
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        // The identity checks keep each loader from being queried twice.
        if (virtualClassLoader != classLoader && sourceLoader != classLoader) {
            resources = classLoader.getResources(name);
            while (resources.hasMoreElements()) {
                values.add(resources.nextElement());
            }
        }
        return Collections.enumeration(values);
    }

    /**
     * Search for a resource.
     *
     * @see ClassLoader#getResource(String)
     * @param name the path
     * @param source the source that should be used for the class loader
     * @return the url of the resource or null if not found
     */
    public static URL getResource(String name, @Nullable Object source)
    {
        // The first loader that finds the resource wins. Null is returned when no loader finds it,
        // or when the context loader equals one already tried.
        ClassLoader virtualClassLoader = getUpdateableClassLoader();
        URL resource = virtualClassLoader.getResource(name);
        if (resource != null) {
            return resource;
        }
        ClassLoader sourceLoader = null;
        if (source != null) {
            sourceLoader = toClassLoader(source);
            if (virtualClassLoader != sourceLoader) {
                resource = sourceLoader.getResource(name);
                if (resource != null) {
                    return resource;
                }
            }
        }
        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        if (virtualClassLoader != currentClassLoader && sourceLoader != currentClassLoader) {
            return currentClassLoader .getResource(name);
        }
        return null;
    }

    /**
     * Returns a resource bundle for the given bundle name, locale and classloader.
     *
     * @param resourcebundle name of the bundle
     * @param locale locale which should be used
     * @param source the source that should be used for the class loader
     * @return the matching {@link java.util.ResourceBundle}
     * @throws MissingResourceException if the bundle was not found.
     */
    public static ResourceBundle getBundle(String resourcebundle, Locale locale, @Nullable Object source) throws MissingResourceException
    {
        // The order here differs from classForName: the source's loader comes first, then the
        // updateable loader, then the context loader.
        MissingResourceException mre = null;
        ClassLoader sourceCl = null;
        if (source != null) {
            sourceCl = toClassLoader(source);
            // Bundles requested for the core plugin class are loaded through the "inetcore"
            // plugin's loader, when that plugin is registered.
            if (sourceCl == InetcoreServerPlugin.class.getClassLoader()) {
                ServerPluginDescription plugin =
                        ServerPluginManager.getInstance().getPluginDescription("inetcore");
                if (plugin != null) {
                    sourceCl = plugin.getClassLoader();
                }
            }
            try {
                ResourceBundle bundle = bundleFactory.apply(resourcebundle, locale, sourceCl);
                recordLoadedBundle(sourceCl, resourcebundle, bundle);
                return bundle;
            } catch (MissingResourceException e) {
                mre = e;
            }
        }

        final ClassLoader updateableClassLoader = getUpdateableClassLoader();
        if (updateableClassLoader != sourceCl) {
            try {
                ResourceBundle bundle = bundleFactory.apply(resourcebundle, locale, updateableClassLoader);
                recordLoadedBundle(updateableClassLoader, resourcebundle, bundle);
                return bundle;
            } catch (MissingResourceException e) {
                mre = e;
            }
        }

        ClassLoader currentClassLoader = Thread.currentThread().getContextClassLoader();
        // The context loader is the last attempt, so its MissingResourceException propagates
        // directly. A null context loader is skipped.
        if (updateableClassLoader != currentClassLoader && sourceCl != currentClassLoader && currentClassLoader != null) {
            return bundleFactory.apply(resourcebundle, locale, currentClassLoader);
        }

        throw mre;
    }

    /**
     * Only the first call for a path counts. The path is marked as seen even when the bundle is
     * not a PropertyResourceBundle, and then it is never recorded under any plugin. For an exact
     * DependencyClassLoader, the owner is the dependency loader that holds the properties file.
     * Any other loader counts as "inetcore".
     */
    private static void recordLoadedBundle(@Nonnull ClassLoader classLoader, String path, ResourceBundle bundle)
    {
        if (loadedBundleNames.contains(path)) {
            return;
        }
        loadedBundleNames.add(path);
        if (!(bundle instanceof PropertyResourceBundle)) {
            return;
        }
        String pluginId;
        if (classLoader.getClass() == DependencyClassLoader.class) {
            // The bundle name is turned into a resource path, for example "com.x.Messages" becomes
            // "com/x/Messages.properties".
            ClassLoader cl = ((DependencyClassLoader)classLoader)
                                                                 .getClassLoaderOfResource(path.replace('.', '/')
                                                                                               + ".properties");
            // Without an owning DependencyClassLoader for the file, the id of the queried loader
            // itself is used.
            if (cl != null && cl.getClass() == DependencyClassLoader.class) {
                pluginId = ((DependencyClassLoader)cl).getPluginId();
            } else {
                pluginId = ((DependencyClassLoader)classLoader).getPluginId();
            }
        } else {
            pluginId = "inetcore";
        }
        Set<String> bundles = loadedBundles.get(pluginId);
        if (bundles == null) {
            loadedBundles.put(pluginId, bundles = ConcurrentHashMap.newKeySet());
        }
        bundles.add(path);
    }

    /**
     * @return a map with plugin id as key and a set of loaded bundles
     */
    public static @Nonnull Map<String, Set<String>> getLoadedBundles()
    {
        // Returns the live map, not a copy. Callers see later additions, and changes they make
        // affect this class.
        return loadedBundles;
    }

    /**
     * Clear the ResourceBundle cache for a plugin.
     *
     * @param pluginId the plugin id
     */
    public static void clearTranslationCache(String pluginId)
    {
        // An unknown plugin id does nothing. Only caches tied to that plugin's loader are cleared.
        // Bundles loaded through other loaders, and loadedBundles, stay as they are.
        ServerPluginDescription pluginDescription = ServerPluginManager.getInstance().getPluginDescription(pluginId);
        if (pluginDescription != null) {
            ClassLoader cl = pluginDescription.getClassLoader();
            if (cl instanceof DependencyClassLoader) {
                ((DependencyClassLoader)cl).clearTranslation();
            }
            ResourceBundle.clearCache(cl);
        }
    }

    private static Class<?> loadClassFrom(String name, ClassLoader source) throws ClassNotFoundException
    {
        // The name is trimmed. Initialization is requested, so static initializers run on first
        // load.
        return Class.forName(name.trim(), true, source);
    }

    /**
     * Add the libraries of the lib directories to the classpath. Directories are scanned for files with the extension "jar", "zip",
     * "dll" or "exe".
     *
     * @param libDirectories The libs directories
     */
    private static void addLibrariesToClassLoader(String libDirectories)
    {
        // nothing is added if the system property inetuninstall is "true"
        if (updateableClassLoader instanceof UpdateableClassLoader && !"true".equals(System.getProperty("inetuninstall"))) {
            // Each URL is added in the order getLibDirectoryJars returns them.
            for (final URL jarUrl : getLibDirectoryJars(libDirectories)) {
                if (updateableClassLoader instanceof UpdateableClassLoader) {
                    ((UpdateableClassLoader)updateableClassLoader).addUrl(jarUrl);
                } else {
                    Logger configLogger = LogManager.getConfigLogger();
                    if (configLogger.isDebug()) {
                        configLogger.debug("[UpdateableClassLoader] NO UpdateableClassLoader available: can not add "
                                           + jarUrl.toString() + " to the classpath");
                    }
                }
            }
            // Listeners are notified once after all URLs are added, also when none were found.
            if (updateableClassLoader instanceof UpdateableClassLoader) {
                ((UpdateableClassLoader)updateableClassLoader).fireLibrariesLoadedEvent();
            }
        }
    }

    /**
     * Returns a list with the urls of all jar, zip, dll and exe files of the comma separated libDirectories.
     * 
     * @param libDirectories The libs directories
     * @return all found urls
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    public static List<URL> getLibDirectoryJars(String libDirectories)
    {
        // Null is treated as empty and gives an empty list.
        if (libDirectories == null) {
            libDirectories = "";
        }
        HashSet<String> artifacts = new HashSet<>();
        // Entries shorter than two characters after trimming are dropped. For example, " a.jar,
        // ,x" gives only "a.jar". The HashSet removes duplicates but does not keep the given
        // order.
        String[] temp = libDirectories.split(",");
        for (String artifact : temp) {
            artifact = artifact.trim();
            if (artifact.length() > 1) {
                artifacts.add(artifact);
            }
        }
        List<URL> libDirectoryJars = new ArrayList<>();
        for (String srcDir : artifacts) {
            // This extension test is case sensitive, unlike the directory scan. Such an entry is
            // first tried as a URL. If that fails, it is tried as an existing local file.
            if (srcDir.endsWith(".jar") || srcDir.endsWith(".zip") || srcDir.endsWith(".dll")
                || srcDir.endsWith(".exe")) {
                try {
                    libDirectoryJars.add(new URL(srcDir));
                    continue;
                } catch (MalformedURLException e) {
                    // ok it is not a url, try next step
                    File file = new File(srcDir);
                    if (file.isFile()) {
                        try {
                            libDirectoryJars.add(file.toURI().toURL());
                        } catch (MalformedURLException e1) {
                            LogManager.getConfigLogger().error(e1);
                        }
                    }
                }
            }
            // A single file added above also reaches this check. It is skipped here because it is
            // not a directory.
            File srcDirFile = new File(srcDir);
            if (!srcDirFile.exists() || !srcDirFile.isDirectory()) {
                Logger configLogger = LogManager.getConfigLogger();
                if (configLogger.isDebug()) {
                    configLogger.debug("file or directory at location " + srcDir + " not found.");
                }
                continue;
            }

            scanJarsInDirectory(libDirectoryJars, srcDirFile);
        }
        return libDirectoryJars;
    }

    /**
     * recursive scan for jars
     *
     * @param libDirectoryJars the list to which the found urls are added
     * @param srcDirFile the directory to scan
     */
    private static void scanJarsInDirectory(List<URL> libDirectoryJars, File srcDirFile)
    {
        Logger configLogger = LogManager.getConfigLogger();
        // listFiles returns null for an unreadable directory or an I/O error, and then nothing is
        // added.
        File[] files = srcDirFile.listFiles();
        if (files != null) {
            if (configLogger.isDebug()) {
                configLogger.debug("scan: " + srcDirFile);
            }
            for (File file : files) {
                // Names are lowercased, so "A.JAR" also matches. Anything that is not a regular
                // file is scanned recursively, with no depth limit.
                if (file.isFile()) {
                    String name = file.getName().toLowerCase();
                    if (name.endsWith(".jar") || name.endsWith(".zip") || name.endsWith(".dll")
                        || name.endsWith(".exe")) {
                        try {
                            libDirectoryJars.add(file.toURI().toURL());
                        } catch (MalformedURLException e) {
                            // ignore
                        }
                    }
                } else {
                    scanJarsInDirectory(libDirectoryJars, file);
                }
            }
        }
    }

    /**
     * Loads multiple objects using the Classloaders , the object types has to be the same as the interface or it can be inherited. The list must contain only full qualified Class names separated by ",", ";"
     *
     * @param classes Comma or Semicolon separated list of full qualified Class Names.
     * @param interf the interface which the objects are a implementation.
     * @param <T> the interface type
     * @return the list of the collected Objects, it will never return null.
     */
    public static <T> @Nonnull List<T> objectsForNames(String classes, Class<T> interf)
    {
        // Null gives an empty list, never null.
        List<T> objects = new ArrayList<>();
        if (classes == null) {
            return objects;
        }
        String[] classNames = classes.split(",|;");
        for (String className : classNames) {
            className = className.trim();
            if (!className.isEmpty()) {
                try {
                    // interf is passed as the source, so its own class loader is the second one
                    // tried.
                    Class<?> clazz = LoaderUtils.classForName(className, interf);
                    if (interf.isAssignableFrom(clazz)) {
                        // Each class needs an accessible no-argument constructor. Failures from
                        // lookup, static initialization or the constructor are logged, and that
                        // name is skipped.
                        T newInstance = (T)clazz.newInstance();
                        objects.add(newInstance);
                    } else {
                        LogManager.getConfigLogger().warn("Loading of Class \"" + className
                                                          + "\" failed. Reason: Not an instance of : "
                                                          + interf.getName());
                    }
                } catch (Throwable ex) {
                    LogManager.getConfigLogger().warn("Loading of Class \"" + className + "\" failed. Reason: " + ex);
                }
            }
        }
        return objects;
    }

    /**
     * get all lib directories separated via "," from system property clearreports.lib and the config setting for lib, the designer libraries and - if existing - the lib of &lt;UserHome&gt;
     *
     * @return String
     */
    public static @Nonnull String getLibDirectories()
    {
        // The result order is: configured lib directories, default lib directory, designer
        // libraries, then UserHome/lib. For example, config "C:\x" and a base directory B give
        // "C:/x,B/lib".
        String libDirectory;
        final String cfglibdirs;
        Configuration currentConfig = ConfigurationManager.getInstance().getCurrent();
        cfglibdirs = currentConfig.get(ConfigKey.LIB_DIRECTORY.getKey());
        ResourceFile libpath = BaseLocator.getBaseDirectory();
        if (libpath instanceof FileResourceFile) {
            // Only a base directory on the file system yields a default lib directory.
            libDirectory = libpath + "/lib";
        } else {
            libDirectory = "";
        }

        // the system property clearreports.lib overrides the default lib path
        try {
            // Under a security manager that denies the read, the default stays.
            libDirectory = System.getProperty("clearreports.lib", libDirectory);
        } catch (SecurityException se) {
            // ignore
        }
        if (!libDirectory.isEmpty()) {
            try {
                // if the jar where this class is loaded from is in the libDirectory then the libDirectory is not used
                CodeSource codeSource = BaseLocator.class.getProtectionDomain().getCodeSource();
                File jarFile = IOFunctions.getFile(codeSource.getLocation());
                // This is a plain string prefix comparison. If BaseLocator's jar lies below the
                // lib directory, that directory is not scanned. Any failure, for example a missing
                // code source, keeps the directory.
                if (jarFile.getParent().startsWith(libDirectory)) {
                    libDirectory = "";
                }
            } catch (Throwable e) {
                // ignore
            }
        }
        String srcDir;
        if (cfglibdirs == null || cfglibdirs.trim().length() == 0) {
            srcDir = libDirectory;
        } else {
            // Backslashes in configured paths become forward slashes.
            srcDir = cfglibdirs.replace('\\', '/');

            // append the default library directory
            if (libDirectory.length() > 0) {
                srcDir += "," + libDirectory;
            }
        }

        final String designerLibraries = currentConfig.get("designerLibraries");
        if (designerLibraries != null) {
            // This can add a leading comma when srcDir is empty. getLibDirectoryJars drops the
            // resulting empty entry.
            srcDir += "," + designerLibraries;
        }
        String userHome = System.getProperty("UserHome");
        String libraryDirectory2 = System.getProperty("LibraryDirectory");
        // UserHome/lib is added only when LibraryDirectory lies below UserHome and that lib
        // directory exists.
        if (userHome != null && libraryDirectory2 != null && libraryDirectory2.startsWith(userHome)) {
            File file = new File(userHome, "lib");
            if (file.exists()) {
                srcDir += "," + file;
            }
        }
        return srcDir;
    }

    /**
     * Add all libraries to the classloader. The libraries will be searched in the directories of {@link #getLibDirectories()}
     */
    private static void loadLibraries()
    {
        // This runs once, during class initialization, inside the privileged block.
        String srcDir = getLibDirectories();

        Logger configLogger = LogManager.getConfigLogger();
        if (configLogger.isDebug()) {
            configLogger.debug("libraries loaded from the lib-directory/-ies " + srcDir + " :");
        }

        addLibrariesToClassLoader(srcDir);
    }

    /**
     * Creates a SAXParserFactroy that is secure an reusable.
     *
     * @return SAXParserFactroy
     */
    public static javax.xml.parsers.SAXParserFactory newSaxParserFactory()
    {
        // All callers share this one instance. A feature changed by one caller is seen by every
        // later caller.
        if (saxParserFactory != null) {
            return saxParserFactory;
        }
        SAXParserFactory spf;

        try {
            // The JDK's internal implementation is chosen by class name. If it cannot be created,
            // the default lookup is used instead.
            spf = SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl", null);
        } catch (Throwable ex) {
            LogManager.getConfigLogger().info("SAXParserFactory: " + ex); // ignore
            spf = SAXParserFactory.newInstance(); // ensure we have an instance
        }
        try {
            // Documents that contain a DOCTYPE declaration fail to parse. If the first setFeature
            // throws, the second is never applied, and the factory is returned anyway.
            spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            spf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        } catch (Throwable ex) {
            LogManager.getConfigLogger().error(ex);
        }
        saxParserFactory = spf;
        return spf;
    }

    /**
     * Creates a reusable XMLOutputFactory that can be used from the XMLWriters.
     *
     * @return XMLOutputFactory
     */
    @Deprecated
    public static XMLOutputFactory newXMLOutputFactory()
    {
        // All callers share this one instance after the first call.
        if (xmlOutputFactory != null) {
            return xmlOutputFactory;
        }
        XMLOutputFactory spf;
        try {
            String xmloutputfactorykey = "com.sun.xml.internal.stream.XMLOutputFactoryImpl";
            String oldValue = System.getProperty(xmloutputfactorykey);
            // set the default implementation
            System.setProperty(xmloutputfactorykey, "com.sun.xml.internal.stream.XMLOutputFactoryImpl");
            // newFactory resolves the id as a system property naming the implementation class. The
            // property is set only for this call and then restored, so other code sees its
            // previous value.
            spf = XMLOutputFactory.newFactory(xmloutputfactorykey, null);
            // restore the system property
            if (oldValue == null) {
                System.clearProperty(xmloutputfactorykey);
            } else {
                System.setProperty(xmloutputfactorykey, oldValue);
            }

        } catch (Throwable ex) { // ignore
            LogManager.getConfigLogger().info("SAXParserFactory: " + ex); // ignore
            spf = XMLOutputFactory.newInstance(); // ensure we have an instance
        }
        xmlOutputFactory = spf;
        return spf;
    }

    /**
     * Creates a DocumentBuilderFactroy that is secure an reusable.
     *
     * @return DocumentBuilderFactroy
     * @see <a href="https://cwe.mitre.org/data/definitions/611.html">XML External Entity</a> (XXE)
     * @see <a href="https://www.owasp.org/index.php/XML_External_Entity_(XXE)_Prevention_Cheat_Sheet">OWASP XML External Entity Cheat Sheet</a>
     * @see <a href="https://docs.oracle.com/javase/tutorial/jaxp/properties/ways.html">Java Doc: Ways Of Setting Properties</a>
     * @see DocumentBuilderFactory#setFeature(String, boolean)
     */
    public static DocumentBuilderFactory newDocumentBuilderFactory()
    {
        DocumentBuilderFactory dpf;
        try {
            // Unlike the SAX factory, a new instance is created on every call.
            dpf = DocumentBuilderFactory
                                        .newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl",
                                                     null);
        } catch (Throwable ex) {
            LogManager.getConfigLogger().info("DocumentBuilderFactory: " + ex); // ignore
            dpf = DocumentBuilderFactory.newInstance(); // ensure we have an instance
        }
        try {
            // All four settings share one try block. If one setter throws, the ones after it are
            // not applied, but the factory is still returned.
            dpf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            dpf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dpf.setXIncludeAware(false);
            dpf.setExpandEntityReferences(false);
        } catch (Throwable ex) {
            LogManager.getConfigLogger().error(ex);
        }
        return dpf;
    }

    /**
     * Creates a TransformerFactroy that is secure an reusable.
     *
     * @return TransformerFactroy
     */
    public static TransformerFactory newTransformerFactory()
    {
        TransformerFactory tf;
        try {
            // A new instance is created on every call.
            tf = TransformerFactory
                                   .newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl",
                                                null);
        } catch (Throwable ex) { // ignore
            LogManager.getConfigLogger().info("TransformerFactory: " + ex);
            tf = TransformerFactory.newInstance(); // ensure we have an instance
        }
        // These calls are outside any try block, so a factory that rejects the attributes throws
        // IllegalArgumentException to the caller.
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        tf.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
        return tf;
    }

}
