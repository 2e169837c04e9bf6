package com.inet.plugin.help;

import com.inet.config.ConfigurationManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;
import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link HelpProvider} that is used to create the help.
 *
 */
public abstract class HelpProviderImpl implements HelpProvider
{

    /**
     * Always absolute after setHelpSetLocation, e.g. "/com/example/help/Name.hs".
     */
    @Nonnull
    private String helpSetPath;

    private URL helpSetUrl;

    private int priority;

    private Permission[] requiredPermissions;

    private boolean allPermissionsNeeded;

    /**
     * Create a help definition. This assumes that the file [helpSetName].hs lies directly in a help folder, which is
     * located in the same package as this {@link HelpProviderImpl}. Note that with the {@link URL} based creation the
     * helpSetUrl have use use the {@link java.net.URLConnection} that can load protected resources. See
     * {@link #getHelpSet()} for an example.
     *
     * @param helpSetName the name of the HelpSet (without the ".hs" suffix). Cannot be null
     * @param priority the priority
     * @param requiredPermission the needed permissions
     */
    public HelpProviderImpl( @Nonnull String helpSetName, int priority, Permission... requiredPermission )
    {
        // Any one of the given permissions is enough.
        this( helpSetName, priority, false, requiredPermission );
    }

    /**
     * Create a help definition. This assumes that the file [helpSetName].hs lies directly in a help folder, which is
     * located in the same package as this {@link HelpProviderImpl}. Note that with the {@link URL} based creation the
     * helpSetUrl have use use the {@link java.net.URLConnection} that can load protected resources. See
     * {@link #getHelpSet()} for an example.
     *
     * @param helpSetName the name of the HelpSet (without the ".hs" suffix). Cannot be null
     * @param priority the priority
     * @param allPermissionsNeeded if true all persmission must granted, otherwise one is enough
     * @param requiredPermission the needed permissions
    */
    public HelpProviderImpl( @Nonnull String helpSetName, int priority, boolean allPermissionsNeeded, Permission... requiredPermission )
    {
        //noinspection ConstantConditions
        resolveHelpSetPath( helpSetName, priority, getClass(), allPermissionsNeeded, requiredPermission );
    }

    /**
     * Create a help definition.
     *
     * @param helpPackage a {@link String} containing the package that holds the help.
     * @param helpSetFileName the name of the HelpSet, which lies directly in the package given by
     *        <tt>helpPackage</tt>.
     * @param priority the priority
     * @param requiredPermission the needed permissions
     */
    @Deprecated
    public HelpProviderImpl( @Nonnull String helpPackage, String helpSetFileName, int priority, Permission... requiredPermission )
    {
        // helpPackage is used as a resource path exactly as given. Unlike resolveHelpSetPath, dots
        // are not turned into slashes, so it must already use '/'.
        setHelpSetLocation( helpPackage, helpSetFileName, priority, false, requiredPermission );
    }

    /**
     * Resolves the path to the help set file relative to the package of the given class
     *
     * @param helpSetName name of the help set without file suffix
     * @param priority the priority
     * @param c the base class used to locate the resource
     * @param allPermissionsNeeded if true all persmission must granted, otherwise one is enough
     * @param permissions the permissions associated
     */
    private void resolveHelpSetPath( @Nonnull String helpSetName, int priority, @Nonnull Class<?> c, boolean allPermissionsNeeded, Permission... permissions )
    {
        // getClass() gives the concrete subclass, so the help folder is looked up in the
        // subclass's package. getPackage() can be null, and then requireNonNull throws
        // NullPointerException.
        Package p = c.getPackage();
        Objects.requireNonNull( p );
        // Example: subclass com.example.Foo with name "Name" gives path "com/example/help" and
        // file "Name.hs".
        setHelpSetLocation( p.getName().replace( '.', '/' ) + "/help", helpSetName + ".hs", priority, allPermissionsNeeded, permissions );
    }

    /**
     * Set the location of the help set.
     *
     * @param path the path to the help folder, e.g. "folder1/folder2/help"
     * @param fileName the file name, including the suffix. E.g. "Name.hs"
     * @param priority the priority
     * @param allPermissionsNeeded if true all persmission must granted, otherwise one is enough
     * @param permissions the permissions associated
     */
    private void setHelpSetLocation( String path, String fileName, int priority, boolean allPermissionsNeeded, Permission... permissions )
    {
        // A leading slash makes Class.getResource resolve from the classpath root, not from this
        // class's package. "a/help" and "a/help/" both end up as "/a/help/".
        if( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }
        if( !path.endsWith( "/" ) )
        {
            path = path + "/";
        }
        helpSetPath = path + fileName;

        this.priority = priority;
        this.allPermissionsNeeded = allPermissionsNeeded;
        // Null entries are dropped. A null array stays null, and an array that was all nulls
        // becomes empty. Both cases make isVisible return true for everyone.
        requiredPermissions = permissions == null ? null : Arrays.asList( permissions ).stream().filter( p -> p != null ).collect( Collectors.toList() ).toArray( new Permission[0] );
    }

    @Override
    public @Nonnull
    String getHelpSetPath()
    {
        return helpSetPath;
    }

    /**
     * This method obtains the URL to the HelpSet using the {@link Class} object of this object to resolve potentially
     * relative paths. The obtained {@link URL} is cached, so subsequent calls to this method will return the same URL.
     * </p>
     * The URL is useless for {@link URL#openStream()} or {@link URL#openConnection()} if the resource is protected. In
     * this case a load like follows
     *
     * <pre>
     * InputStream in = null;
     * try{
     *   URLConnection urlConnection = helpprovider.getHelpSet().openConnection();
     *   urlConnection.setUseCaches( false );
     *   in = urlConnection.getInputStream();
     * }catch(IOException e){
     * }
     * </pre>
     * @return the url to the helpset
     */
    @Override
    public @Nullable
    URL getHelpSet()
    {
        // Cached lazily. A null lookup is not cached, so a missing resource is looked up again on
        // every call.
        if( helpSetUrl == null )
        {
            helpSetUrl = getClass().getResource( helpSetPath );
        }
        return helpSetUrl;
    }

    @Override
    public @Nonnull String getHelpPackage()
    {
        // The folder part including the trailing slash, e.g. "/com/example/help/Name.hs" gives
        // "/com/example/help/".
        return helpSetPath.substring( 0, helpSetPath.lastIndexOf( '/' ) + 1 );
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    @Override
    public boolean isVisible( @Nonnull
    HelpPage helpPage )
    {
        // Is in HelpCenter Mode?
        if( requiredPermissions == null || requiredPermissions.length <= 0 || ConfigurationManager.isHelpCenterMode() )
        {
            return true;
        }
        else
        {
            // Permission required.
            if( allPermissionsNeeded )
            {
                // 1.. Multiple permissions required.
                for( Permission permission : requiredPermissions )
                {
                    // All-permissions mode stops at the first permission that is not granted.
                    if( !SystemPermissionChecker.checkAccess( permission ) )
                    {
                        return false;
                    }
                }
                return true;
            }
            else
            {
                // 2.. One of the permissions required. Return true if check for ANY permissions returned true.
                return SystemPermissionChecker.checkAccess( requiredPermissions );
            }
        }
    }

    @Override
    public String toString()
    {
        return helpSetPath;
    }

    @Override
    public int compareTo( @Nonnull HelpProvider o )
    {
        // Lower priority sorts first. Equal priorities fall back to the path so the order is
        // deterministic.
        int diff = getPriority() - o.getPriority();
        if( diff == 0 )
        {
            return getHelpSetPath().compareTo( o.getHelpSetPath() );
        }
        return diff;
    }
}
