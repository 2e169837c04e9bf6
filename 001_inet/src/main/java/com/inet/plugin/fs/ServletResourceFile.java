/*
 * Adapts one path inside a web application to ResourceFile by asking the ServletContext. Paths
 * start with "/", and directory queries add a trailing "/" because getResourcePaths expects one.
 * Size, date and archive access go through the resource URL, and lastModified and length report 0
 * when it can't be reached.
 */
package com.inet.plugin.fs;

import jakarta.servlet.ServletContext;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link ResourceFile} inside a web application, e.g. a *.war file.
 */
public class ServletResourceFile implements ResourceFile
{
    private final ServletContext context;

    private final String         path;

    /**
     * Create a new instance.
     * 
     * @param context the context of the web application
     * @param path the path inside the web application, starting with "/"
     */
    public ServletResourceFile( @Nonnull ServletContext context, @Nonnull String path )
    {
        this.context = context;
        this.path = path;
    }

    @Override
    public ServletResourceFile createChild( @Nonnull String name )
    {
        // Adds a "/" only if missing: "/a" or "/a/" with "b" both give "/a/b".
        return new ServletResourceFile( context, (path.endsWith( "/" ) ? path : path + '/') + name );
    }

    @Override
    public String getName()
    {
        // A trailing slash is dropped first, so "/WEB-INF/lib/" gives "lib" and "/a/b.jar" gives
        // "b.jar".
        String name = path.endsWith( "/" ) ? path.substring( 0, path.length() - 1 ) : path;
        return name.substring( name.lastIndexOf( '/' ) + 1 );
    }

    @Override
    public boolean isDirectory()
    {
        // getResourcePaths returns null when nothing lies under the path, so null means no
        // directory.
        return context.getResourcePaths( path.endsWith( "/" ) ? path : path + '/' ) != null;
    }

    @Override
    public boolean exists()
    {
        try
        {
            // getResource throws MalformedURLException for a path not starting with "/", which
            // counts as not existing.
            return context.getResource( path ) != null;
        }
        catch( MalformedURLException e )
        {
            return false;
        }
    }

    @Override
    public String getAbsolutePath()
    {
        // getRealPath is null when the content is not unpacked on disk; the web path is used then.
        String realPath = context.getRealPath( path );
        return realPath != null ? realPath : path;
    }

    @Override
    public ResourceFile[] listFiles()
    {
        // The context returns full paths, with a trailing "/" for subdirectories, so children keep
        // that form.
        Set<String> paths = context.getResourcePaths( path.endsWith( "/" ) ? path : path + '/' );
        if( paths == null )
        {
            return null;
        }
        ResourceFile[] files = new ResourceFile[paths.size()];
        int i = 0;
        for( String child : paths )
        {
            files[i++] = new ServletResourceFile( context, child );
        }
        return files;
    }

    @Override
    public ArchiveFile createArchiveFile() throws IOException
    {
        // Read as a zip stream from the URL; a missing resource fails here with
        // MalformedURLException.
        return new UrlArchiveFile( getURL() );
    }

    @Override
    public String getPath()
    {
        return path;
    }

    @Override
    public long lastModified()
    {
        try
        {
            // A missing resource makes getURL throw MalformedURLException, an IOException, so it
            // also gives 0.
            return getURL().openConnection().getLastModified();
        }
        catch( IOException e )
        {
            return 0;
        }
    }

    @Override
    public @Nonnull URL getURL() throws MalformedURLException
    {
        URL url = context.getResource( path );
        if( url == null )
        {
            // A missing resource is reported as MalformedURLException, which the declared
            // signature allows.
            throw new MalformedURLException( "Resource not found: " + path );
        }
        return url;
    }

    @Override
    public @Nonnull InputStream getInputStream() throws FileNotFoundException
    {
        InputStream stream = context.getResourceAsStream( path );
        if( stream == null )
        {
            // Converts the null from the context into the exception the interface declares.
            throw new FileNotFoundException( path );
        }
        return stream;
    }

    @Override
    public long length()
    {
        try
        {
            URLConnection connection = getURL().openConnection();
            // The connection gives -1 when the length is unknown, and that value is returned as
            // is.
            return connection.getContentLengthLong();
        }
        catch( IOException e )
        {
            return 0;
        }
    }

    /**
     * @return the path inside the web application
     */
    @Override
    public String toString()
    {
        return path;
    }
}
