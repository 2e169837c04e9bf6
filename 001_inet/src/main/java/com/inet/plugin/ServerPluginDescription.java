package com.inet.plugin;

import com.inet.classloader.I18nMessages;
import com.inet.classloader.LoaderUtils;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.error.ErrorCode;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.util.DebugUtils;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.fs.ArchiveFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.shared.utils.Version;
import com.inet.thread.ThreadUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A class describing the properties of the plugin. The Plugin developer set
 * those properties in the plugin.properties files.
 *
 */
public class ServerPluginDescription {

    public static final I18nMessages PLUGIN_CATEGORIES_MSG = new I18nMessages("com.inet.plugin.i18n.PluginCategories", ServerPluginDescription.class);

    /**
     * Locks live as long as this class is loaded and keep extracted jars in use by this process.
     */
    private static final ConcurrentHashMap<String, FileLock> fileLocks = new ConcurrentHashMap<>(200);

    private final Properties properties;

    private final ResourceFile location;

    private final String pluginId;

    private final String versionString;

    private Version version;

    private ClassLoader classLoader;

    private Map<String, String> dependencies;

    private Map<String, String> optionalDependencies;

    private List<String> preInitIds;

    private final List<String> flags;

    private final String group;

    private String[] packages;

    private ServerPlugin serverPlugin;

    private final File tempDir;

    private URL iconURL;

    /**
     * Create a description using a property file and the location to the plugin
     * files
     *
     * @param props property file
     * @param nodeFile the location of the plugin archive
     * @param tempDir a directory to store internal jar files or null to use ${java.io.tempdir}
     * @param logger to log messages
     * @throws ClassNotFoundException on missing entrypoint
     */
    public ServerPluginDescription(Properties props, ResourceFile nodeFile, File tempDir, @Nonnull Logger logger) throws ClassNotFoundException {
        this(props, nodeFile, tempDir, null, logger);
    }

    private ServerPluginDescription(Properties props, ResourceFile nodeFile, File tempDir, ClassLoader backend, @Nonnull Logger logger)
            throws ClassNotFoundException {
        properties = props;
        location = nodeFile;
        this.tempDir = tempDir;

        String entryPoint = props.getProperty("entrypoint");
        // entrypoint is checked before id, so a file missing both reports the missing entry point.
        if (entryPoint == null) {
            throw new ClassNotFoundException("no entry point class specified");
        }
        pluginId = props.getProperty("id");
        if (pluginId == null) {
            throw new IllegalArgumentException("no id property!");
        }
        // A missing version becomes "0". It is parsed only on first getVersion call.
        versionString = props.getProperty("version", "0");
        dependencies = parseEntries(props, "dependencies");
        optionalDependencies = parseEntries(props, "optionalDependencies");
        // Only the ids are kept. Values given after a comma are dropped for initAfter and flags.
        preInitIds = new ArrayList<>(parseEntries(props, "initAfter").keySet());
        flags = new ArrayList<>(parseEntries(props, "flags").keySet());
        group = props.getProperty("group", "");
        String prop = props.getProperty("packages", "");
        if (prop.trim().length() > 0) {
            // packages stays null when the property is blank. getPackages passes that null on.
            packages = prop.split("\\s*;\\s*");
        }
        // inetcore gets its own empty DependencyClassLoader on top of backend. Other plugins use
        // backend directly.
        if (backend != null) {
            classLoader = "inetcore".equals(pluginId)
                    ? new DependencyClassLoader(new URL[] {}, backend, "inetcore", true)
                    : backend;
            String internal = props.getProperty("internal");
            if (internal != null && !internal.isEmpty() && nodeFile != null) {
                // This builds a full dependency loader, extracting jars as a side effect, only to
                // read its URLs.
                URL[] classpath = createDependencyClassLoader(logger).getURLs();
                for (URL url : classpath) {
                    // Example: for id "abc", any URL whose path contains "/abcserver" is not
                    // injected.
                    if (!url.getPath().contains('/' + pluginId + "server")) {
                        try {
                            // Injection works only if backend is a URLClassLoader. Any failure is
                            // logged per URL and the loop continues.
                            Method m = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
                            m.setAccessible(true);
                            m.invoke(backend, url);
                            LogManager.getConfigLogger().debug("jar injected: " + url);
                        } catch (Throwable ex) {
                            LogManager.getConfigLogger().error(ex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Format is "id[, value]" separated by ';'. Example: "a, 1.0; b" gives {a=1.0, b=null}. Text
     * after a second comma is ignored. A repeated id keeps its first position but takes the last
     * value. An empty property yields an immutable empty map.
     */
    private static @Nonnull Map<String, String> parseEntries(Properties prop, String key) {

        String entries = prop.getProperty(key, "");
        if (entries.length() > 0) {
            String[] items = entries.split("\\s*;\\s*");
            Map<String, String> mapEntries = new LinkedHashMap<String, String>();
            for (int i = 0; i < items.length; i++) {
                String[] item = items[i].split("\\s*,\\s*");
                if (item.length == 1) {
                    mapEntries.put(item[0], null);
                } else {
                    mapEntries.put(item[0], item[1]);
                }
            }
            return mapEntries;
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * Create a description using the node file
     *
     * @param nodeFile the location of the plugin archive
     * @param tempDir a directory to store internal jar files or null to use ${java.io.tempdir}
     * @param logger to log messages
     * @return the description or null if file does not contain a 'plugin.properties'
     */
    public static @Nullable ServerPluginDescription create(ResourceFile nodeFile, File tempDir, @Nonnull Logger logger) {
        // Returns null without plugin.properties, on IOException, or when anything thrown while
        // building the description is logged.
        try (ArchiveFile jarFile = nodeFile.createArchiveFile()) {
            ZipEntry properties = jarFile.getEntry("plugin.properties");
            if (properties != null) {
                try {
                    Properties props = new Properties();
                    props.load(jarFile.getInputStream(properties));
                    ServerPluginDescription desc = new ServerPluginDescription(props, nodeFile, tempDir, logger);
                    logger.info("Found plugin file: " + jarFile.getName() + " with version " + desc.getVersionString());
                    return desc;
                } catch (Throwable e) {
                    logger.error("Failed to load plugin file: " + jarFile.getName());
                    logger.error(e);
                }
            }
        } catch (IOException ex) {
            logger.error(ex);
        }
        return null;
    }

    /**
     * Create a description using the class file
     *
     * @param serverPlugin the plugin
     * @param backend the class loader
     * @return the description or null
     * @throws Exception on error
     */
    public static ServerPluginDescription create(ServerPlugin serverPlugin, ClassLoader backend) throws Exception {
        return create(serverPlugin, null, null, backend, LogManager.getConfigLogger());
    }

    /**
     * Create a description using the class file
     *
     * @param serverPlugin the plugin
     * @param nodeFile the location of the plugin archive
     * @param tempDir a directory to store internal jar files or null to use ${java.io.tempdir}
     * @param backend the class loader
     * @param logger to log messages
     * @return the description or null
     * @throws Exception on error
     */
    public static ServerPluginDescription create(ServerPlugin serverPlugin, ResourceFile nodeFile, File tempDir, ClassLoader backend, @Nonnull Logger logger)
            throws Exception {
        Properties properties = new Properties();

        Class<? extends ServerPlugin> pluginClass = serverPlugin.getClass();
        PluginInfo info = pluginClass.getAnnotation(PluginInfo.class);
        if (info == null) {
            throw new IllegalStateException("The Class '" + pluginClass + "' has no PluginInfo annoation!");
        }
        // Every non-null annotation element is stored under its method name. The entries of a
        // list element are joined with ';', the separator of the plugin.properties format.
        for (Method m : PluginInfo.class.getDeclaredMethods()) {
            Object a = m.invoke(info);
            if (a != null) {
                properties.put(m.getName(), a instanceof String[] ? String.join(";", (String[])a) : a);
            }
        }
        // This always overrides any annotation element of the same name, so the entry point is the
        // annotated class itself.
        properties.put("entrypoint", pluginClass.getName());
        if (backend == null) {
            // A non-null backend sends the constructor down its backend branch. In that branch no
            // jar-based loader is created lazily for the plugin, except for internal jars.
            backend = pluginClass.getClassLoader();
        }
        ServerPluginDescription desc = new ServerPluginDescription(properties, nodeFile, tempDir, backend, logger);
        desc.serverPlugin = serverPlugin;
        return desc;
    }

    /**
     * Create a description with a different version
     *
     * @param original to base the new description on
     * @param version the new version
     * @return the description
     */
    public static @Nonnull ServerPluginDescription create(@Nonnull ServerPluginDescription original, @Nonnull String version) {
        try {
            // The original properties become defaults, so every key except version falls back to
            // the original.
            Properties differentProperties = new Properties(original.properties);
            differentProperties.put("version", version);
            // A null backend means no loader is built here. The original loader is shared
            // afterwards, and the plugin instance is not carried over.
            ServerPluginDescription serverPluginDescription = new ServerPluginDescription(differentProperties, original.location, original.tempDir, null, LogManager.getConfigLogger());
            serverPluginDescription.classLoader = original.classLoader;
            return serverPluginDescription;
        } catch (ClassNotFoundException e) { // should not happen
            throw ErrorCode.throwAny(e);
        }
    }

    /**
     * Collects all the jars needed to run java code in this plugin.
     *
     * @param logger to log messages
     * @return the list of jars as Urls
     * @throws IOException if a jar can't be extracted
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    @Nonnull
    List<URL> collectClassPath(@Nonnull Logger logger) throws IOException {
        ArrayList<URL> urls = new ArrayList<URL>();
        ArrayList<String> jars = new ArrayList<String>();
        ArrayList<String> additonal = new ArrayList<String>();
        // "<id>.classpath" replaces the archive's own jars with ';'-separated paths. Example:
        // "C:\build\classes" becomes "C:/build/classes/" and is treated as a directory.
        String sysCP = System.getProperty(pluginId + ".classpath");
        if (sysCP != null) {
            sysCP = sysCP.replace('\\', '/');
            StringTokenizer st = new StringTokenizer(sysCP, ";");
            while (st.hasMoreElements()) {
                String path = st.nextToken();
                if (!path.endsWith("/") && !path.endsWith(".jar")) {
                    path = path + "/";
                }
                urls.add(IOFunctions.getFileURL(path));
            }
            // extractJars stops once a single name is left, so one name in the list never has to
            // be found. This padding entry takes that slot, so every internal jar listed after it
            // must be present in the archive.
            jars.add("    "); // placeholder, the extraction stops when only one entry is left
        } else {
            jars.add(pluginId + ".jar"); // for internal dep-jars. Add to jar file name to select only the inner jar files!
            jars.add("server.jar");
        }
        String internal = properties.getProperty("internal");
        if (internal != null) {
            String[] entries = internal.split(";");
            for (String entry : entries) {
                entry = entry.trim();
                if (!entry.isEmpty()) {
                    jars.add(entry);
                    additonal.add(entry); // add all internal jar files to additional because it is currently not possible to see in the designer which jar files are internal and which ones are external.
                }
            }
        }
        // Duplicates are only logged here. Each copy still counts in the extraction loop.
        if (new HashSet<String>(jars).size() != jars.size()) {
            logger.warn("plugin " + pluginId + ": jar dependencies contain duplicates!");
        }
        extractJars(jars, urls);

        String external = properties.getProperty("external");
        if (external != null) {
            String[] entries = external.split(";");
            for (String entry : entries) {
                entry = entry.trim();
                if (!entry.isEmpty()) {
                    File localFile = new File(entry);
                    // A missing external jar is logged and skipped, not fatal.
                    if (!localFile.exists()) {
                        logger.error("warning: external jar file could not be found: " + entry + " for plugin " + pluginId);
                    } else {
                        urls.add(localFile.toURI().toURL());
                        additonal.add(localFile.getName());
                    }
                }
            }
        }
        if (logger.isDebug() && additonal.size() > 0) {
            logger.debug("  Additional Jars for '" + pluginId + "': " + Arrays.toString(additonal.toArray(new String[] {})));
        }
        return urls;
    }

    private DependencyClassLoader createDependencyClassLoader(@Nonnull Logger logger) throws ClassNotFoundException {
        try {
            List<URL> urls = collectClassPath(logger);
            DependencyClassLoader depClassLoader =
                    new DependencyClassLoader(urls.toArray(new URL[urls.size()]), pluginId, true);
            // Shared packages resolve through the loader of this class, or the system loader when
            // that is null.
            ClassLoader backend = getClass().getClassLoader();
            if (backend == null) {
                // e.g. boot class loader
                backend = ClassLoader.getSystemClassLoader();
            }
            // The classes of the core server that which are used in plugins and must be loaded only
            // once.
            depClassLoader.addClassLoader("com.inet.annotations", backend);
            depClassLoader.addClassLoader("javax.annotation", backend);
            depClassLoader.addClassLoader("javax.annotation.meta", backend);
            depClassLoader.addClassLoader("com.inet.authentication", backend);
            depClassLoader.addClassLoader("com.inet.cache", backend);
            depClassLoader.addClassLoader("com.inet.classloader", backend);
            depClassLoader.addClassLoader("com.inet.config", backend);
            depClassLoader.addClassLoader("com.inet.error", backend);
            depClassLoader.addClassLoader("com.inet.field", backend);
            depClassLoader.addClassLoader("com.inet.file", backend);
            depClassLoader.addClassLoader("com.inet.font", backend);
            depClassLoader.addClassLoader("com.inet.globalbanner", backend);
            depClassLoader.addClassLoader("com.inet.graphics", backend);
            depClassLoader.addClassLoader("com.inet.http", backend);
            depClassLoader.addClassLoader("com.inet.id", backend);
            depClassLoader.addClassLoader("com.inet.lib", backend);
            depClassLoader.addClassLoader("com.inet.logging", backend);
            depClassLoader.addClassLoader("com.inet.mail", backend);
            depClassLoader.addClassLoader("com.inet.mdns", backend);
            depClassLoader.addClassLoader("com.inet.notification", backend);
            depClassLoader.addClassLoader("com.inet.permissions", backend);
            depClassLoader.addClassLoader("com.inet.persistence", backend);
            depClassLoader.addClassLoader("com.inet.plugin", backend);
            depClassLoader.addClassLoader("com.inet.process", backend);
            depClassLoader.addClassLoader("com.inet.search", backend);
            depClassLoader.addClassLoader("com.inet.shared", backend);
            depClassLoader.addClassLoader("com.inet.thread", backend);
            depClassLoader.addClassLoader("com.inet.usersandgroups", backend);

            // system property to allow step into com framework classes
            if (System.getProperty("DEBUG_LOCAL_CLASSPATH") != null) {
                depClassLoader.addClassLoader("com", backend);
            }

            depClassLoader.addClassLoader("jakarta.servlet", backend);
            depClassLoader.addClassLoader("jakarta.websocket", backend);
            depClassLoader.addClassLoader("org.apache.commons.logging", backend);
            depClassLoader.addClassLoader("org.jsoup", backend);
            depClassLoader.addClassLoader("org.slf4j", backend);
            depClassLoader.addClassLoader("org.slf4j.spi", backend);

            // needed for the coverage test
            depClassLoader.addClassLoader("net.sourceforge.cobertura", backend);
            depClassLoader.addClassLoader("com.vladium", backend);
            depClassLoader.addClassLoader("com.vladium.emma.rt", backend);
            depClassLoader.addClassLoader("com.vladium.emma", backend);

            if (flags.contains("rootAccess")) {
                // The "rootAccess" flag registers the empty package name with the backend.
                depClassLoader.addClassLoader("", backend);
            }

            if (packages != null) {
                for (String pck : packages) {
                    // Declared packages are mapped to the plugin loader itself, after the shared
                    // ones.
                    depClassLoader.addClassLoader(pck, depClassLoader);
                }
            }
            return depClassLoader;
        } catch (IOException e) {
            // Extraction failures surface as ClassNotFoundException. initClassLoader then falls
            // back to the system class loader.
            throw new ClassNotFoundException("Classloader couldn't be created", e);
        }
    }

    private void extractJars(ArrayList<String> jars, ArrayList<URL> urls) throws IOException {
        try (ArchiveFile jarFile = location.createArchiveFile()) {
            // Example: with [x.jar, server.jar, lib.jar] the loop ends after any two of the three
            // names have been matched.
            while (jars.size() > 1) { // guaranteed to finish as soon as all relevant entries were found
                ZipEntry entry = jarFile.getNextEntry();
                if (entry == null) {
                    // Reaching the end of the archive while two or more names are still unmatched
                    // is fatal. The message lists the names that remain.
                    throw new IOException("no " + jars + " in " + location.getPath());
                }
                // Only listed names are extracted. remove drops one occurrence per matching entry,
                // so a name listed twice needs two matching entries.
                if (jars.remove(entry.getName())) {
                    URL url = extractToTempFile(jarFile, entry);
                    urls.add(url);
                }
            }
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private URL extractToTempFile(ArchiveFile jarFile, ZipEntry entry) throws IOException {
        // ".jar" is stripped case-insensitively and re-added in lower case in the temp file name.
        int extLength = 4; // length of .jar
        String name = entry.getName();
        if (name.toLowerCase().endsWith(".jar")) {
            name = name.substring(0, name.length() - extLength);
        }
        File dir = tempDir != null ? tempDir : new File(System.getProperty("java.io.tmpdir"));

        // Entry time and size are part of the name, so a changed jar gets a new file. Example:
        // entry "lib/foo.jar" with time 1700000000000 and size 2048 gives
        // "lib/foo-1700000000000-2048.jar" below dir.
        String fileName = name + "-" + entry.getTime() + "-" + entry.getSize() + ".jar";
        File tempFile = new File(dir, fileName);
        try {
            // One semaphore per file name serializes threads in this JVM that extract the same
            // jar.
            try (ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore(fileName)) {
                synchronized (semaphore) {

                    // Only the length is compared, not the content. A file of matching name and
                    // length is reused without copying.
                    if (tempFile.exists() && tempFile.length() == entry.getSize()) {
                        tempFile.setLastModified(System.currentTimeMillis());
                    } else {
                        InputStream in = jarFile.getInputStream(entry);
                        FastBufferedOutputStream out = new FastBufferedOutputStream(new FileOutputStream(tempFile), 32768);
                        IOFunctions.copyData(in, out);
                        out.close();
                    }
                    // Ensure the jar file is not deleted while the server is running!
                    fileLocks.computeIfAbsent(fileName, key -> {
                        try {
                            FileLock lock = new RandomAccessFile(tempFile, "rw").getChannel().lock(0, 0, true);
                            return lock;
                        } catch (IOException e) {
                            // should not happen
                            throw ErrorCode.throwAny(e);
                        }
                    });
                }
            }
            return tempFile.toURI().toURL();
        } catch (IOException e) {
            // The temp file state is attached as a suppressed exception for diagnosis, and the
            // original exception is rethrown.
            IOException suppressed = new IOException(tempFile + ", exists: " + tempFile.exists() + ", length: " + tempFile.length());
            e.addSuppressed(suppressed);
            throw e;
        }
    }

    /**
     * Get the plugin id
     *
     * @return id
     */
    public String getId() {
        return pluginId;
    }

    /**
     * Get the plugin version
     *
     * @return the version
     */
    public @Nonnull Version getVersion() {
        // The version is parsed lazily. Concurrent first calls may parse twice with equal results.
        if (version == null) {
            version = new Version(versionString);
        }
        return version;
    }

    /**
     * Load the ServerPlugin class.
     *
     * @throws ClassNotFoundException if the class could not be found
     * @throws InstantiationException if the instantiation failed
     * @throws IllegalAccessException if the instantiation failed
     */
    protected void loadServerPlugin() throws ClassNotFoundException, InstantiationException, IllegalAccessException, IllegalStateException {
        if (serverPlugin == null) {
            String entrypoint = properties.getProperty("entrypoint");
            // The entry point needs an accessible no-argument constructor. The instance is loaded
            // only once, while serverPlugin is still null.
            Object instance = getClassLoader().loadClass(entrypoint).newInstance();
            PluginInfo pluginInfo = instance.getClass().getAnnotation(PluginInfo.class);
            if (DebugUtils.DEBUG && pluginInfo != null) {
                Version descVersion = getVersion();
                Version pluginVersion = new Version(pluginInfo.version());
                // compare only the MAJOR and MINOR version
                if (descVersion.getMajor() != pluginVersion.getMajor() || descVersion.getMinor() != pluginVersion.getMinor()) {
                    throw new IllegalStateException("Plugin declaration '" + pluginInfo.id() + "' version (" + getVersionString() + ") is different to its implemented version (" + pluginInfo.version() + ")");
                }
            }
            // A class that is not a ServerPlugin fails here with ClassCastException.
            serverPlugin = (ServerPlugin) instance;
        }
    }

    /**
     * Get the server plugin
     *
     * @return the server plugin
     */
    public ServerPlugin getServerPlugin() {
        return serverPlugin;
    }

    /**
     * Get a set of all dependencies
     *
     * @return set of plugin ids
     */
    public @Nonnull Set<String> getDependencyIds() {
        return dependencies.keySet();
    }

    /**
     * Get the dependency line of the given plug-in id
     *
     * @param id the plug-in id
     * @return the dependency line or null
     */
    public @Nullable String getDependencyVersion(String id) {
        return dependencies.get(id);
    }

    /**
     * Get a set of all optional dependencies
     *
     * @return set of plugin ids
     */
    public @Nonnull Set<String> getOptionalDependencyIds() {
        return optionalDependencies.keySet();
    }

    /**
     * The ids that must be initialized before this plugin
     *
     * @return the ids that must be initialized before this plugin
     */
    public List<String> getPreInitIds() {
        return preInitIds;
    }

    /**
     * Get the declared flags for the description
     *
     * @return a list of flags, never null
     */
    public @Nonnull List<String> getFlags() {
        return flags;
    }

    /**
     * Get the group
     *
     * @return the group or ""
     */
    public @Nonnull String getGroup() {
        return group;
    }

    /**
     * Get the localized string for the key given
     *
     * @param key description, group, id
     * @param locale the locale to use
     * @return loacalized string
     */
    public String getDisplayName(String key, Locale locale) {
        try {
            String entryPoint = properties.getProperty("entrypoint");
            // Example: "com.x.MyPlugin" gives bundle "com.x.structure.i18n.ConfigStructure" and
            // key "plugin.description". An entry point without a dot gives an empty prefix.
            String packageName = entryPoint.substring(0, entryPoint.lastIndexOf('.') + 1);
            ResourceBundle bundle = LoaderUtils.getBundle(packageName + "structure.i18n.ConfigStructure", locale, getClassLoader());
            return bundle.getString("plugin." + key);
        } catch (MissingResourceException e) {
            String value = null;
            switch (key) {
                case "description":
                    // The language-specific description wins, e.g. "description_de". It is
                    // returned without capitalizing.
                    value = properties.getProperty("description_" + locale.getLanguage());
                    if (value == null) {
                        value = properties.getProperty("description");
                    }
                    return value;
                case "group":
                    value = group;
                    break;
                case "id":
                    value = pluginId;
                    break;
                default:
                    return null;
            }
            if (StringFunctions.isEmpty(value)) {
                return value;
            }
            // Only group and id get an upper-case first letter, e.g. "reporting" becomes
            // "Reporting". Empty or null values are returned as they are.
            return Character.toUpperCase(value.charAt(0)) + value.substring(1);
        }
    }

    /**
     * @return the icon URL for this plugin
     */
    public URL getIcon() {
        // A null result is not cached, so the lookup chain is repeated on each call.
        if (iconURL != null) {
            return iconURL;
        }
        if ("inetcore".equals(pluginId)) {
            if (!AbstractStructureProvider.isDesigner()) {
                iconURL = LoaderUtils.getResource("com/inet/plugin/image/enterprise.svg", getClassLoader()); //$NON-NLS-1$
            }
            if (iconURL == null) {
                iconURL = LoaderUtils.getResource("com/inet/plugin/image/enterprise_48.png", getClassLoader()); //$NON-NLS-1$
            }
            if (iconURL != null) {
                return iconURL;
            }
        }
        // use improved plugin property icons instead
        try {
            // Outside the designer an icon.svg in plugin.properties.d is embedded as a data URL.
            // Any failure falls through to the property icon.
            if (!AbstractStructureProvider.isDesigner()) {
                ResourceFile icon = ServerPluginManager.getInstance().getPluginFile(pluginId, "plugin.properties.d/icon.svg");
                if (icon != null) {
                    return iconURL = IOFunctions.getDataUrl("image/svg+xml", IOFunctions.readBytes(icon.getInputStream()));
                }
            }
        } catch (Throwable t) {
            // fall through
        }
        String icon = properties.getProperty("icon");
        if (icon != null && icon.length() > 0) {
            iconURL = LoaderUtils.getResource(icon, getClassLoader());
        }
        // icon.png from the plugin loader is the last fallback.
        if (iconURL == null) {
            iconURL = LoaderUtils.getResource("icon.png", getClassLoader());
        }
        return iconURL;
    }

    /**
     * The plugin specific classloader
     *
     * @return the classloader
     */
    public ClassLoader getClassLoader() {
        if (classLoader == null) {
            initClassLoader(LogManager.getConfigLogger());
        }
        return classLoader;
    }

    void initClassLoader(@Nonnull Logger logger) {
        // The check is repeated under the lock so only one thread creates the loader. After this
        // block classLoader is never null.
        synchronized (this) {
            if (classLoader == null) {
                try {
                    classLoader = createDependencyClassLoader(logger);
                } catch (ClassNotFoundException e) {
                    classLoader = ClassLoader.getSystemClassLoader();
                    logger.error(e);
                }
            }
        }
    }

    /**
     * Add a dependency to this class loader if possible
     *
     * @param pkg the package to use that dependency
     * @param cl the classloader
     */
    public void addDependency(String pkg, ClassLoader cl) {
        ClassLoader classLoader2 = getClassLoader();
        // This is a no-op when the plugin uses a backend or the system fallback loader.
        if (classLoader2 instanceof DependencyClassLoader) {
            ((DependencyClassLoader)classLoader2).addClassLoader(pkg, cl);
        }
    }

    /**
     * The package names without dependency tracking, in this plugin. null my be used as unknown.
     *
     * @return the packages or null
     */
    public String[] getPackages() {
        return packages;
    }

    /**
     * Get the location of the plugin archive
     *
     * @return the location of the plugin archive
     */
    public ResourceFile getLocation() {
        return location;
    }

    /**
     * Set the server plugin, used for external declared plugins.
     *
     * @param serverPlugin the server plugin for this declaration
     */
    public void setServerPlugin(ServerPlugin serverPlugin) {
        this.serverPlugin = serverPlugin;
    }

    /**
     * Get the description for the given locale
     *
     * @param locale the user locale
     * @return the description
     */
    public @Nonnull String getDescription(Locale locale) {
        return getDisplayName("description", locale);
    }

    /**
     * @return the string representation of the version
     */
    public @Nonnull String getVersionString() {
        return versionString;
    }
}
