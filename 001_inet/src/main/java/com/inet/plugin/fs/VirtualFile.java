/*
 * Wraps an already open stream with a fixed name, date and length as a ResourceFile that always
 * exists and is never a directory. All values come from the constructor and none is checked
 * against the stream. Child, archive and URL access are refused with exceptions, and listFiles
 * gives null as for any non-directory.
 */
package com.inet.plugin.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.Nonnull;

/**
 * A {@link ResourceFile} for data that is already opened as stream, e.g. an entry of a plugin archive. The stream can
 * be read once.
 */
public class VirtualFile implements ResourceFile
{
    private final String      name;

    private final long        lastModified;

    private final InputStream in;

    private final long        length;

    /**
     * Create a new instance.
     * 
     * @param name the name or path of the file
     * @param lastModified the time of the last modification in milliseconds
     * @param in the content
     * @param length the size in bytes
     */
    public VirtualFile( @Nonnull String name, long lastModified, @Nonnull InputStream in, long length )
    {
        this.name = name;
        this.lastModified = lastModified;
        this.in = in;
        this.length = length;
    }

    /**
     * A virtual file has no children.
     */
    @Override
    public ResourceFile createChild( @Nonnull String childName )
    {
        // Always throws, because the file is never a directory.
        throw new UnsupportedOperationException( "A virtual file has no children: " + name );
    }

    @Override
    public String getName()
    {
        // The part after the last "/": "lib/a/b.jar" gives "b.jar", and a name without "/" is
        // returned whole because lastIndexOf gives -1.
        return name.substring( name.lastIndexOf( '/' ) + 1 );
    }

    @Override
    public boolean isDirectory()
    {
        return false;
    }

    @Override
    public boolean exists()
    {
        return true;
    }

    @Override
    public String getAbsolutePath()
    {
        return name;
    }

    @Override
    public ResourceFile[] listFiles()
    {
        return null;
    }

    /**
     * A virtual file is not opened as archive.
     */
    @Override
    public ArchiveFile createArchiveFile() throws IOException
    {
        // Always refused, even when the content is a zip.
        throw new IOException( "A virtual file can't be opened as archive: " + name );
    }

    @Override
    public String getPath()
    {
        return name;
    }

    @Override
    public long lastModified()
    {
        return lastModified;
    }

    /**
     * A virtual file has no URL.
     */
    @Override
    public @Nonnull URL getURL() throws MalformedURLException
    {
        // There is nothing to point at, so callers must handle the exception.
        throw new MalformedURLException( "A virtual file has no URL: " + name );
    }

    @Override
    public @Nonnull InputStream getInputStream() throws FileNotFoundException
    {
        // Every call returns the same stream, so a second reader only gets what the first left
        // unread.
        return in;
    }

    @Override
    public long length()
    {
        // The size given to the constructor, not measured from the stream.
        return length;
    }
}
