package com.inet.lib.util;

import com.inet.lib.core.OS;
import com.inet.persistence.Persistence;
import com.inet.persistence.spi.MacPreferencesWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.prefs.PreferencesFactory;

import javax.annotation.SuppressFBWarnings;

/**
 * Helpers for accessing the java preferences.
 */
public class PreferencesUtils {

    static {
        // do not log anything from java.util.prefs
        Logger logger = java.util.logging.Logger.getLogger("java.util.prefs");
        // Turning this logger off keeps the preferences API from writing its own log output for
        // failures that the access checks below already report as false.
        logger.setLevel(Level.OFF);

        // reference to the logger to avoid garbage collection
        loggerRef = logger;
    }

    /**
     * Set lazily by userRoot() with double-checked locking on MacPreferencesWrapper.LOCK, and null
     * until first use.
     */
    private static Preferences userRootPrefs;

    /**
     * Set lazily by systemRoot() in the same way as userRootPrefs.
     */
    private static Preferences systemRootPrefs;

    /**
     * Each cache holds one result per path for the lifetime of the JVM, so later permission
     * changes are not seen. Two threads asking for an uncached path may both run the check, and
     * the last put wins.
     */
    private static Map<String, Boolean> systemReadableCache = new ConcurrentHashMap<>();

    private static Map<String, Boolean> systemWriteableCache = new ConcurrentHashMap<>();

    private static Map<String, Boolean> userReadableCache = new ConcurrentHashMap<>();

    private static Map<String, Boolean> userWriteableCache = new ConcurrentHashMap<>();

    /**
     * Holds the java.util.prefs logger strongly. java.util.logging keeps loggers only weakly, so
     * without this the OFF level could be lost once the logger is collected.
     */
    @SuppressWarnings("unused")
    private static Object loggerRef;

    /**
     * Checks if the system preferences under the given path are writeable.
     *
     * @param path relative path
     * @return true, if the preferences are writeable
     */
    public static boolean isSystemWriteable(String path) {
        Boolean access = systemWriteableCache.get(path);
        if (access == null) {
            // The check writes and removes a test value, so caching also avoids repeating that
            // disk write.
            access = checkWriteAccess(path, true);
            systemWriteableCache.put(path, access);
        }
        return access;
    }

    /**
     * Checks if the system preferences under the given path are readable.
     *
     * @param path relative path
     * @return true, if the preferences are readable
     */
    public static boolean isSystemReadable(String path) {
        Boolean access = systemReadableCache.get(path);
        if (access == null) {
            access = checkReadAccess(path, true);
            systemReadableCache.put(path, access);
        }
        return access;
    }

    /**
     * Checks if the user preferences under the given path are writeable.
     *
     * @param path relative path
     * @return true, if the preferences are writeable
     */
    public static boolean isUserWriteable(String path) {
        Boolean access = userWriteableCache.get(path);
        if (access == null) {
            access = checkWriteAccess(path, false);
            userWriteableCache.put(path, access);
        }
        return access;
    }

    /**
     * Checks if the user preferences under the given path are readable.
     *
     * @param path relative path
     * @return true, if the preferences are readable
     */
    public static boolean isUserReadable(String path) {
        Boolean access = userReadableCache.get(path);
        if (access == null) {
            access = checkReadAccess(path, false);
            userReadableCache.put(path, access);
        }
        return access;
    }

    /**
     * Generates the relative prefs path for a Class. This is the package name of the class prefixed with a slash and
     * the points are replaced with slashes.
     *
     * @param cls the Class
     * @return the path for the class used as node for the preferences
     */
    public static String getRelativePrefPath(Class cls) {
        // getPackage() returns null for primitive and array types, and the root path "/" is then
        // used. Example: com.inet.lib.util.PreferencesUtils gives "/com/inet/lib/util".
        Package pk = cls.getPackage();
        if (pk != null) {
            return '/' + pk.getName().replaceAll("\\.", "/");
        }
        return "/";
    }

    /**
     * Check if the java preferences under path are writable
     *
     * @param path relative path from root
     * @param system true for system root
     * @return true, if writable
     */
    static boolean checkWriteAccess(String path, boolean system) {
        // The path is expected to be empty or to start with '/', as getRelativePrefPath produces.
        // On Linux, checkNodeReadable strips the first character.
        if (!Persistence.isFilePersistence()) {
            // only test if file based persistence
            return true;
        }
        Preferences checkPreferences = null;
        try {
            // On Linux this may create the preferences root directory as a side effect.
            if (!checkRootDirWritable(system)) {
                return false;
            }
            // Levels are 0 for no redirection, 1 when the UAC test failed, and 2 when redirection
            // was detected. Writing is refused from level 1 on, while reading tolerates level 1.
            // The user root is never tested.
            int requiredVirtualStoreSetting = system ? getUacLevel() : 0;
            if (requiredVirtualStoreSetting >= 1) {
                // Windows may redirect the system preferences to a virtual store, so the check is not reliable
                return false;
            }
            Preferences prefs = system ? systemRoot() : userRoot();
            boolean notExists = false;
            synchronized (MacPreferencesWrapper.LOCK) {
                // node() creates a missing node, so existence must be recorded first; that way
                // only a node created by this check gets removed again.
                notExists = !prefs.nodeExists(path);
                checkPreferences = prefs.node(path);
                // write a dummy value to test the write access
                checkPreferences.put("dummy", "nothing");
                // flush writes the test value and sync reads it back, so a store that cannot be
                // written fails here with BackingStoreException.
                checkPreferences.flush();
                checkPreferences.sync();
                if (notExists) {
                    checkPreferences.removeNode();
                    checkPreferences.flush();
                } else {
                    // For an existing node only the test key is removed, and its other keys stay
                    // untouched.
                    checkPreferences.remove("dummy");
                    checkPreferences.flush();
                    checkPreferences.sync();
                }
                checkPreferences = null;
            }
        } catch (BackingStoreException ex) {
            return false;
        } catch (SecurityException ex) {
            return false;
        }
        return true;
    }

    /**
     * Check if the java preferences under path are readable
     *
     * @param path relative path from root
     * @param system true for system root
     * @return true, if readable
     */
    static boolean checkReadAccess(String path, boolean system) {
        if (!Persistence.isFilePersistence()) {
            // only test if file based persistence
            return true;
        }
        Preferences checkPreferences = null;
        boolean notExists = false;
        try {
            if (!checkNodeReadable(path, system)) {
                return false;
            }
            int requiredVirtualStoreSetting = system ? getUacLevel() : 0;
            if (requiredVirtualStoreSetting >= 2) {
                // Windows redirects the system preferences to a virtual store, so the check is not reliable
                return false;
            }
            Preferences prefs = system ? systemRoot() : userRoot();
            synchronized (MacPreferencesWrapper.LOCK) {
                notExists = !prefs.nodeExists(path);
                checkPreferences = prefs.node(path);
                // sync and childrenNames fail if the node can not be read
                checkPreferences.sync();
                checkPreferences.childrenNames();
                // Removes the node only if this check created it, so reading leaves no new node
                // behind.
                if (notExists) {
                    checkPreferences.removeNode();
                    checkPreferences.flush();
                }
                checkPreferences = null;
            }
        } catch (BackingStoreException ex) {
            return false;
        } catch (SecurityException ex) {
            return false;
        }
        return true;
    }

    /**
     * @return root node of system preferences.
     * @throws SecurityException if system prefs are disabled
     * @see Persistence#getPreferences(boolean)
     */
    public static Preferences systemRoot() throws SecurityException {
        if (systemRootPrefs != null) {
            return systemRootPrefs;
        }
        synchronized (MacPreferencesWrapper.LOCK) {
            if (systemRootPrefs == null) {
                // false selects the system root and true selects the user root.
                systemRootPrefs = fixPreferences(Persistence.getPreferences(false));
            }
        }
        return systemRootPrefs;
    }

    /**
     * @return root node of user preferences.
     * @throws SecurityException if user prefs are disabled
     * @see Persistence#getPreferences(boolean)
     */
    public static Preferences userRoot() throws SecurityException {
        if (userRootPrefs != null) {
            return userRootPrefs;
        }
        synchronized (MacPreferencesWrapper.LOCK) {
            if (userRootPrefs == null) {
                userRootPrefs = fixPreferences(Persistence.getPreferences(true));
            }
        }
        return userRootPrefs;
    }

    /**
     * Replaces the IBM HashPreferences with the platform preferences and wraps the preferences on Mac.
     *
     * @param p the preferences root
     * @return the preferences to use
     */
    private static Preferences fixPreferences(Preferences p) {
        // The class is compared by name, so there is no compile-time dependency on that class.
        if ("com.ibm.ws.util.prefs.HashPreferences".equals(p.getClass().getName())) {
            try {
                // create the platform preferences factory via reflection
                String className = OS.isWindows() ? "java.util.prefs.WindowsPreferencesFactory"
                        : "java.util.prefs.FileSystemPreferencesFactory";
                // The JDK factories are not public, hence the reflection and setAccessible. Any
                // failure, including a refused access check, leaves p unchanged.
                Constructor<?> constructor = Class.forName(className).getDeclaredConstructor((Class<?>[])null);
                constructor.setAccessible(true);
                PreferencesFactory factory = (PreferencesFactory)constructor.newInstance((Object[])null);
                // Keeps the user or system kind of the root that is being replaced.
                p = p.isUserNode() ? factory.userRoot() : factory.systemRoot();
            } catch (Throwable ex) {
                // can not be fixed
            }
        }
        // Wrapping comes after the replacement, so the wrapper always wraps the root that is
        // finally used.
        if (OS.isMac()) {
            p = new MacPreferencesWrapper(p);
        }
        return p;
    }

    /**
     * Only Linux is tested, and every other OS gets true. A missing root directory is created,
     * while an existing one must be writable.
     */
    private static boolean checkRootDirWritable(boolean system) {
        if (OS.isLinux()) {
            // on Linux check the preferences directory of the file system directly
            synchronized (MacPreferencesWrapper.LOCK) {
                File rootDir = getPrefsRootDir(system);
                if (!rootDir.exists()) {
                    if (!rootDir.mkdirs()) {
                        return false;
                    }
                } else {
                    if (!rootDir.canWrite()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private static boolean checkNodeReadable(String path, boolean system) {
        if (OS.isLinux()) {
            // on Linux check the preferences directory of the file system directly
            synchronized (MacPreferencesWrapper.LOCK) {
                File rootDir = getPrefsRootDir(system);
                // An empty path means the root itself; otherwise the leading '/' is dropped, so
                // "/com/inet" becomes <root>/com/inet. A missing directory is created, not
                // reported as unreadable.
                if (path.length() > 0) {
                    rootDir = new File(rootDir, path.substring(1));
                }
                if (!rootDir.exists()) {
                    if (!rootDir.mkdirs()) {
                        return false;
                    }
                } else {
                    if (!rootDir.canRead()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the directory of the java preferences.
     *
     * @param system true to get the system preference location
     * @return the file object
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private static File getPrefsRootDir(boolean system) {
        final String userOrSystem = system ? "system" : "user";
        // The system properties java.util.prefs.systemRoot and java.util.prefs.userRoot take
        // precedence. The defaults are "/etc/.java/.systemPrefs" and
        // "<user.home>/.java/.userPrefs".
        String prefsRoot = System.getProperty("java.util.prefs." + userOrSystem + "Root");
        if (prefsRoot == null) {
            prefsRoot = (system ? "/etc" : System.getProperty("user.home")) + "/.java/." + userOrSystem + "Prefs";
        }
        prefsRoot += "/";
        return new File(prefsRoot);
    }

    /**
     * Check the UAC level. Requires Windows.
     *
     * @return level
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private static int getUacLevel() {
        try {
            if (!OS.isWindows()) {
                return 0;
            }
            final String versionString = System.getProperty("os.version");
            int dot = versionString.indexOf(" ");
            // Only the part before the first space is parsed, so "10.0" gives 10.0. Versions below
            // 6.0 report 0.
            double version = Double.parseDouble(dot > 0 ? versionString.substring(0, dot) : versionString);
            if (version < 6.0) {
                return 0;
            }
            String userHome = System.getProperty("user.home");
            File virtualStoreTest = new File(userHome + "/AppData/Local/VirtualStore/Program Files");
            // Without a VirtualStore folder for either Program Files directory, no redirection is
            // assumed.
            if (!virtualStoreTest.exists()) {
                // Test if a virtual 64 bit folder exists
                virtualStoreTest = new File(userHome + "/AppData/Local/VirtualStore/Program Files (x86)");
                if (!virtualStoreTest.exists()) {
                    return 0;
                }
            }
            File progFiles = null;
            String progFilesString = System.getenv("ProgramFiles");
            if (progFilesString == null) {
                return 0;
            }
            progFiles = new File(progFilesString);
            if (!progFiles.exists()) {
                String javaHome = System.getProperty("java.home");
                // fall back to the drive of java
                int index = javaHome.indexOf('\\', 3);
                if (index > 0) {
                    progFiles = new File(javaHome.substring(0, index));
                }
            }
            if (!progFiles.exists()) {
                return 0;
            }

            // An IOException here, for example when writing is not allowed, ends in level 1.
            File testFile = File.createTempFile("uac", null, progFiles);
            testFile.deleteOnExit();
            File virtualStoreFile = new File(virtualStoreTest, testFile.getName());
            // The existence check must come before delete. A redirected file lands in the
            // VirtualStore under the same name, which is what yields level 2.
            boolean uacRequired = virtualStoreFile.exists();
            testFile.delete();
            return uacRequired ? 2 : 0;
        } catch (IOException e) {
            // if any error happened we return warning value = 1
            return 1;
        }
    }
}
