/*
 * Classifies operating systems from a name string: parseOS maps text such as the JVM's os.name or
 * a client string to an enum constant by substring tests. The static initializer applies parseOS
 * once to OS_NAME, which fixes currentOS for the running JVM. The is* checks compare against that
 * cached value, and isMuslLibrary adds a lazily computed probe that runs ldd on Linux.
 * getDisplayName resolves a localized label for any constant.
 */
package com.inet.lib.core;

import com.inet.http.utils.Browser;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds a list of known OS.
 */
public enum OS {

    /**
     * MS Windows based Systems
     */
    Windows,

    /**
     * Linux based Systems (Includes Raspberry, Debian etc.)
     */
    Linux,

    /**
     * macOS systems
     */
    Mac,

    /**
     * Solaris SUNW Systems
     */
    Solaris,

    /**
     * Android
     */
    Android,

    /**
     * Apple iPhone
     */
    iPhone,

    /**
     * Apple iPad
     */
    iPad,

    /**
     * Another or unknown Systems
     */
    Unknown;

    /**
     * @return the localized name
     */
    public String getDisplayName() {
        // The message key is the constant name in lower case, so iPhone looks up os.iphone and
        // Unknown looks up os.unknown.
        return Browser.I18N.getMsg( "os." + name().toLowerCase() );
    }

    /**
     * The current OS name as enum
     */
    private static OS currentOS;

    /**
     * Read inside a privileged action so the lookup runs with this class's permissions when a
     * security manager is active; it is null if the property is unset, which parseOS maps to
     * Unknown.
     */
    public static final String OS_NAME = AccessController.doPrivileged( (PrivilegedAction<String>)() -> {
        return System.getProperty( "os.name" );
    } );

    /**
     * Tests run in a fixed order and the first match wins, so a string containing both android and
     * linux yields Android, and one containing iphone or ipad as well as mac yields iPhone or iPad
     * rather than Mac. The input is lowercased first, so matching ignores case; null and strings
     * matching nothing give Unknown.
     */
    public static @Nonnull OS parseOS( @Nullable String os ) {
        if( os == null ) {
            return OS.Unknown;
        }
        os = os.toLowerCase();
        if( os.contains( "windows" ) ) {
            return OS.Windows;
        } else if( os.contains( "android" )) {
            return OS.Android;
        } else if( os.contains( "linux" ) ) {
            return OS.Linux;
        } else if( os.contains( "sunos" ) || os.contains( "solaris" ) ) {
            return OS.Solaris;
        } else if( os.contains( "iphone" ) ) {
            return OS.iPhone;
        } else if( os.contains( "ipad" ) ) {
            return OS.iPad;
        } else if( os.contains( "mac" ) ) {
            return OS.Mac;
        } else if( os.contains( "microsoft-webdav-miniredir" ) ) { // WebDAV client of Windows
            return OS.Windows;
        }
        return OS.Unknown;
    }

    /**
     * @return true if current OS is MAC
     */
    public final static boolean isMac() {
        return currentOS == Mac;
    }

    /**
     * Counts Linux, Android and Solaris as Unix; Mac is not included.
     */
    public final static boolean isUnix() {
        return isSolaris() || isLinux();
    }

    public final static boolean isSolaris() {
        return currentOS == Solaris;
    }

    /**
     * Android is treated as Linux here.
     */
    public final static boolean isLinux() {
        return currentOS == Linux || currentOS == Android;
    }

    public final static boolean isWindows() {
        return currentOS == Windows;
    }

    /**
     * Cached result of isMuslLibrary; null means not yet computed.
     */
    private static Boolean muslLibraryFlag;

    /**
     * Find out if musl library is used by checking the output of ldd.
     *
     * @return true if musl library is used
     */
    public final static boolean isMuslLibrary() {
        // Once the flag is set it is never recomputed, so ldd runs at most once per JVM after a
        // value is stored.
        if( muslLibraryFlag == null ) {
            //currently it is only possible to detect the musl if Linux
            if( currentOS == OS.Linux ) {
                try {
                    InputStream inputStream;
                    Process process;
                    process = new ProcessBuilder( "ldd", "/bin/ls" ).start();
                    inputStream = process.getInputStream();

                    // The wait is bounded at five seconds and its result is not checked, so
                    // reading proceeds even if ldd has not exited.
                    process.waitFor( 5, TimeUnit.SECONDS );

                    String readAsciiString = IOFunctions.readAsciiString( inputStream );
                    LogManager.getConfigLogger().debug( readAsciiString );
                    // Only the substring musl- in the output counts; any other output gives false.
                    muslLibraryFlag = Boolean.valueOf( readAsciiString.contains( "musl-" ) );
                } catch( Throwable e ) {
                    // Any failure, such as ldd being missing or the wait being interrupted, is
                    // logged at debug level and treated as false.
                    LogManager.getConfigLogger().debug( e );
                    muslLibraryFlag = Boolean.FALSE;
                }
            } else {
                muslLibraryFlag = Boolean.FALSE;
            }
        }
        return muslLibraryFlag.booleanValue();
    }


    static {
        // Static initializers run in source order, so OS_NAME is already set here; placing this
        // block above the OS_NAME field would pass null and make currentOS Unknown.
        currentOS = parseOS( OS_NAME );
    }
}
