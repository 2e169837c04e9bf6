package com.inet.permissions.url;

import com.inet.logging.LogManager;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.permissions.url.legacy.OldPermissionXMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * The holder for the file permissions.
 */
public class FilePermissions
{

    /**
     * The permission for no access.
     */
    public static final int TYPE_NONE = 0x0;

    /**
     * The permission for execute. Users with this permission are allowed to see the data.
     */
    public static final int TYPE_EXECUTE = 0x1;

    /**
     * The permission for write. Users with this permission are allowed to modify the data.
     */
    public static final int TYPE_WRITE = 0x2;

    /**
     * The permission for read. Users with this permission are allowed to see the data.
     */
    public static final int TYPE_READ = 0x4;

    /**
     * The permission for read write and execute.
     */
    public static final int TYPE_ALL = 0x7;

    /**
     * Set new url permissions. This method clears all permission from the old file and create a new one.
     *
     * @param directory an url from a directory to identify the file
     * @param permission the permission to write
     * @throws IOException
     */
    public static void setPermission( URL directory, PermissionUrlObject permission ) throws IOException
    {
        // This passes deleteEmptyPermissions as true. For file URLs, an empty object deletes the
        // file instead of writing it.
        PermissionJsonUtils.writePermission( permission, directory );
    }

    /**
     * Load the permission from a given directory.
     *
     * @param directory the directory which may contains a permission file
     * @return the permission or null if no file exists
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that only save URLs are used" )
    public static @Nullable PermissionUrlObject getPermission( URL directory )
    {
        // load json permissions first if existing
        InputStream in = null;
        // The name resolves relative to the directory URL. "file:/a/b/" gives
        // "file:/a/b/.inet.permissions", but "file:/a/b" gives "file:/a/.inet.permissions".
        try
        {
            URL jsonUrl = new URL( directory, PermissionJsonUtils.INET_PERMISSIONS_NAME );
            in = jsonUrl.openStream();
        }
        catch( Exception e )
        {
            // ignore this case
        }
        // The JSON file takes precedence. The old XML is consulted only when the JSON file cannot
        // be opened.
        if( in != null )
        {
            // An unreadable JSON file gives an empty object, not null, and the XML fallback is not
            // tried.
            PermissionUrlObject urlPermission = getPermission( in );
            try
            {
                in.close();
            }
            catch( IOException e )
            {
                // ignore if close fail
            }
            return urlPermission;
        }
        // try loading old xml permissions
        InputStream inXML = null;
        try
        {
            URL jsonUrl = new URL( directory, "reportPermissions.xml" );
            inXML = jsonUrl.openStream();
        }
        catch( Exception e )
        {
            // ignore this case
        }
        if( inXML != null )
        {
            OldPermissionUrlObject urlPermission = readOldPermission( inXML );
            try
            {
                inXML.close();
            }
            catch( IOException e )
            {
                // ignore if close fail
            }
            // Conversion writes the JSON file and then deletes the XML, so each directory migrates
            // once.
            return convertOldPermissions( urlPermission, directory );
        }
        // Null only when neither file could be opened.
        return null;
    }

    @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "Caller must check it" )
    private static PermissionUrlObject convertOldPermissions( OldPermissionUrlObject urlPermission, URL directory )
    {
        PermissionUrlObject newPermission = PermissionJsonUtils.convertOldPermission( urlPermission );
        boolean save = true;
        try
        {
            // This passes false so that even an empty result is written. The JSON file must exist,
            // or later lookups would fall back to the XML again.
            PermissionJsonUtils.writePermission( newPermission, new URL( directory, PermissionJsonUtils.INET_PERMISSIONS_NAME ), false );
        }
        catch( IOException e )
        {
            if( LogManager.getApplicationLogger().isError() )
                LogManager.getApplicationLogger().error( e );
            save = false;
        }
        // The XML is removed only after the JSON write succeeded. If the write failed, it stays
        // and conversion is retried on the next load.
        if( save )
        {
            try
            {
                new File( new URL( directory, "reportPermissions.xml" ).toURI() ).delete();
            }
            catch( MalformedURLException e )
            {
                if( LogManager.getApplicationLogger().isDebug() )
                    LogManager.getApplicationLogger().debug( e.getMessage() );
            }
            catch( URISyntaxException e )
            {
                if( LogManager.getApplicationLogger().isDebug() )
                    LogManager.getApplicationLogger().debug( e.getMessage() );
            }
        }
        return newPermission;
    }

    /**
     * Load the permission from a given stream.
     *
     * @param in the stream which may contains a permission
     * @return the permission or null if no file exists
     */
    public static @Nullable PermissionUrlObject getPermission( InputStream in )
    {
        if( in == null )
        {
            return null;
        }
        return PermissionJsonUtils.read( in );
    }

    private static OldPermissionUrlObject readOldPermission( InputStream inXML )
    {
        return OldPermissionXMLUtils.readPermission( inXML );
    }

    /**
     * Get the string reperenstation of a permission group.
     *
     * @param permission the permission
     * @return the string representation of the permission.
     */
    public static String getStringRepresentation( int permission )
    {
        StringBuilder sb = new StringBuilder();

        // The fixed order is Write, Read, Execute, each padded with spaces. For example, 0x7 gives
        // " Write  Read  Execute " and 0 gives " None ". Bits above 0x7 are ignored.
        if( (permission & TYPE_WRITE) == TYPE_WRITE )
        {
            sb.append( " Write " );
        }

        if( (permission & TYPE_READ) == TYPE_READ )
        {
            sb.append( " Read " );
        }

        if( (permission & TYPE_EXECUTE) == TYPE_EXECUTE )
        {
            sb.append( " Execute " );
        }

        if( sb.length() == 0 )
        {
            sb.append( " None " );
        }

        return sb.toString();
    }
}
