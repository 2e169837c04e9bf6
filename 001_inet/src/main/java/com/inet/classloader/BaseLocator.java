/*
 * Finds the application's base directory from where this class was loaded, and checks whether a
 * path lies in the file system root or a system directory. Both public getters call
 * resolveBaseDirectory with different loggers. That method caches the code source URL. It then
 * returns one of three things: a servlet-backed ResourceFile for web deployments, a directory
 * derived from the jar, class or dll location, or the working-directory fallback. isRestrictedPath
 * builds its OS-specific list once and reuses it, and that list includes the same fallback
 * directory.
 */
package com.inet.classloader;

import com.inet.lib.core.OS;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.logging.StartupLogger;
import com.inet.plugin.fs.FileResourceFile;
import com.inet.plugin.fs.ResourceFile;
import com.inet.plugin.fs.ServletResourceFile;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletContext;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
* Get the base location of the Application.
*/
public class BaseLocator
{

    /**
     * Caches if an error was already logged during application location resolution.
     */
    private static final AtomicBoolean locationWarningLogged = new AtomicBoolean( false );

    /**
     * Cache location result.
     */
    private static URL baseUrl;

    /**
     * List of restricted paths.
     */
    private static List<String> restrictedPaths;

    /**
     * Get the base ResourceFile instance of the application.
     *
     * @return the base ResourceFile
     */
    public static final @Nonnull ResourceFile getBaseDirectory()
    {
        // Errors go to the config logger, so app-config logging must already be set up; otherwise
        // use getBaseDirectoryWithoutInitConfig.
        return resolveBaseDirectory( LogManager.getConfigLogger() );
    }

    /**
     * Get the base ResourceFile instance of the application without app-config logging.
     *
     * Use this method, for resolving the directory before app-config logging is initialized.
     *
     * @return the base ResourceFile
     */
    public static final @Nonnull ResourceFile getBaseDirectoryWithoutInitConfig()
    {
        return resolveBaseDirectory( new StartupLogger() );
    }

    @SuppressFBWarnings(value = { "URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN" }, justification = "No client input is used")
    private static final @Nonnull ResourceFile resolveBaseDirectory( @Nonnull final Logger errorLog )
    {
        try
        {
            // Only a non-null location is cached, so a null result is looked up again on each
            // call.
            if( baseUrl == null )
            {
                baseUrl = BaseLocator.class.getProtectionDomain().getCodeSource().getLocation();
            }
            URL codeSourceLocation = baseUrl;
            errorLog.debug( "BaseLocator - base URL: " + codeSourceLocation );
            String location = codeSourceLocation != null ? codeSourceLocation.toString() : null;

            // A location under WEB-INF/lib means a deployed war or ear, where the servlet context
            // gives the root. Without a context this logs an error and goes on with the file-based
            // checks.
            if( location == null || location.contains( "WEB-INF/lib" ) )
            {
                ServletContext servletContext = ServletUtils.getServletContext();
                if( servletContext != null )
                {
                    return new ServletResourceFile( servletContext, "/" );
                }
                errorLog.error( new Exception( "Servlet context not set. Without a servlet context plugins can't be loaded in a *.war/*.ear file. "
                    + "If you do not register the com.inet.http.PluginDispatcherServlet in the WEB-INF/web.xml then you must register the servlet context via com.inet.shared.servlet.ServletUtils.setServletContext(ServletContext) before accessing any API." ) );
            }

            // A jar URL is unwrapped to the jar file itself, for example jar:file:/app/lib/x.jar!/
            // becomes file:/app/lib/x.jar.
            if( "jar".equals( codeSourceLocation.getProtocol() ) )
            {
                URLConnection urlConnection = codeSourceLocation.openConnection();
                JarURLConnection connection = (JarURLConnection)urlConnection;
                codeSourceLocation = connection.getJarFileURL();
            }
            if( !"file".equals( codeSourceLocation.getProtocol() ) )
            {
                // getAndSet makes each failure branch share one flag, so only the first failure of
                // any kind is logged per JVM; later ones return the fallback silently.
                if( !locationWarningLogged.getAndSet( true ) )
                {
                    errorLog.error( "Could not resolve application location in file system. This will disable ad hoc internal layouts and some remote designer features." );
                    errorLog.error( "Resolved location was: " + codeSourceLocation );
                }
                return getFallbackDirectory();
            }

            URL url;
            File file;
            try
            {
                url = new URL( codeSourceLocation.toString() );
                file = IOFunctions.getFile( url );
            }
            catch( Exception e )
            {
                if( !locationWarningLogged.getAndSet( true ) )
                {
                    errorLog.error( "Could not resolve application location. This will disable ad hoc internal layouts and some remote designer features." );
                    errorLog.error( e );
                }
                return getFallbackDirectory();
            }
            if( !file.exists() )
            {
                if( !locationWarningLogged.getAndSet( true ) )
                {
                    errorLog.error( "Could not resolve application location in file system, resolved location is invalid. This will disable ad hoc internal layouts and some remote designer features." );
                    errorLog.error( "Resolved location was: " + file );
                }
                return getFallbackDirectory();
            }

            if( file.getName().endsWith( ".class" ) )
            {
                String path = file.getAbsolutePath();
                // Strips the class's own relative path. For
                // /app/classes/com/inet/classloader/BaseLocator.class, the name length 31 plus 6
                // for ".class" plus 1 separator removes 38 characters and leaves /app/classes.
                int p = path.length() - BaseLocator.class.getName().length() - ".class".length() - 1;
                path = path.substring( 0, p );
                if( path.endsWith( "classes" ) )
                {
                    // Cuts "classes" off the already shortened path, so /app/classes becomes /app/
                    // and the parent of the classes folder is the base.
                    file = new File( path.substring( 0, p - "classes".length() ) );
                    return new FileResourceFile( file );
                }
            }

            // This branch handles a jar or dll file; a plain directory skips it and ends with the
            // fallback.
            if( !file.isDirectory() && !file.getName().endsWith( ".class" ) )
            {
                File parent = file.getParentFile();
                File grandParent = parent.getParentFile();
                String name = parent.getName();
                if( "core".equals( name ) || "designer".equals( name ) )
                {
                    return new FileResourceFile( grandParent );
                }
                else if( "lib".equalsIgnoreCase( name ) && "WEB-INF".equalsIgnoreCase( grandParent.getName() ) )
                {
                    // For webapp/WEB-INF/lib/x.jar the base is webapp, the directory holding
                    // WEB-INF; the names are compared ignoring case.
                    return new FileResourceFile( grandParent.getParentFile() );
                }
                else if( "bin".equals( name ) && file.getName().toLowerCase().endsWith( ".dll" ) )
                {
                    return new FileResourceFile( grandParent );
                }
                File plugins = new File( grandParent, "plugins" );
                // The lib test also holds whenever the jar's own folder is named lib, so
                // /opt/app/lib/x.jar resolves to /opt/app.
                if( plugins.isDirectory() || new File( grandParent, "lib" ).isDirectory() )
                {
                    return new FileResourceFile( grandParent );
                }
            }

            if( errorLog.isDebug() )
            {
                // url is always assigned here, since its catch block returned.
                errorLog.debug( "Resolved location unknown in relation to the base directory: " + file + " - " + url + " use: " + System.getProperty( "user.dir" ) );
            }
        }
        catch( Exception ex )
        {
            if( !locationWarningLogged.getAndSet( true ) )
            {
                errorLog.error( "Could not resolve application location. This will disable ad hoc internal layouts and some remote designer features." );
                errorLog.error( ex );
            }
        }
        return getFallbackDirectory();
    }

    private static @Nonnull FileResourceFile getFallbackDirectory()
    {
        try
        {
            // If building from user.dir throws, the relative current directory "." is used
            // instead.
            return new FileResourceFile( System.getProperty( "user.dir" ) );
        }
        catch( Exception e )
        {
            return new FileResourceFile( new File( "." ) );
        }
    }

    /**
     * Check whether the given path is root level or a certain system path like /bin, /etc, /usr, C:\Windows, etc.
     *
     * @param path absolute path to check.
     * @return Whether the user entered a restricted path
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification="We're doing a security check here. This is user provided, but only used for checking, not storing any files.")
    public static boolean isRestrictedPath( Path path )
    {
        if( restrictedPaths == null )
        {
            List<String> sysPaths = new ArrayList<>();
            // The checks run in this order, so only the first matching OS adds its list. On
            // Windows, unset variables are dropped so that null never reaches the canonicalization
            // below.
            if( OS.isWindows() )
            {
                sysPaths.addAll( Arrays.asList( System.getenv( "SystemRoot" ), System.getenv( "ProgramFiles" ), System.getenv( "ProgramFiles(x86)" ) ) );
                sysPaths.removeIf( p -> p == null );
            }
            else if( OS.isMac() )
            {
                sysPaths.addAll( Arrays.asList( "/System", "/Library", "/bin", "/sbin", "/usr", "/Applications" ) );
            }
            else if( OS.isUnix() )
            {
                sysPaths.addAll( Arrays.asList( "/bin", "/sbin", "/lib", "/lib64", "/etc", "/var", "/usr", "/boot", "/opt" ) );
            }

            // Add the application base path
            sysPaths.add( getFallbackDirectory().getAbsolutePath() );
            // The entry just added is the working directory from getFallbackDirectory, not the
            // resolved base directory. The list is then fixed and reused by every later call, so
            // later changes to environment variables or user.dir have no effect.
            restrictedPaths = Arrays.asList( sysPaths.toArray( new String[0] ) );
        }

        Path canonicalPath;
        try
        {
            // Canonicalizing resolves "..", relative parts and symbolic links, so a link pointing
            // into /etc is judged by its target. If that fails, the path is compared as given.
            canonicalPath = new File( path.toAbsolutePath().normalize().toString() ).getCanonicalFile().toPath();
        }
        catch( IOException e )
        {
            canonicalPath = path;
        }

        // A root such as / or C:\ equals its own getRoot, and is always restricted.
        if( canonicalPath.equals( canonicalPath.getRoot() ) )
        {
            return true;
        }

        for( String restrictedPath : restrictedPaths )
        {
            Path restrictedCanonicalPath;
            try
            {
                // Each restricted entry is canonicalized on every call as well, so a system
                // directory reached through a link still matches.
                restrictedCanonicalPath = new File( restrictedPath ).getCanonicalFile().toPath();
            }
            catch( IOException e )
            {
                restrictedCanonicalPath = Paths.get( restrictedPath ).toAbsolutePath().normalize();
            }

            // Path.startsWith compares whole name elements, so /usr/local matches /usr but
            // /usrdata does not.
            if( canonicalPath.startsWith( restrictedCanonicalPath ) )
            {
                return true;
            }
        }
        return false;
    }
}
