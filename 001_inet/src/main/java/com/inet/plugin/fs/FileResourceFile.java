/*
 * Adapts a java.io.File to ResourceFile by handing each query to the wrapped file. Children and
 * listed entries are wrapped in new FileResourceFile objects, so a directory tree can be walked
 * through the interface alone. Archives are opened with ZipFile, and the returned ArchiveFile
 * shares that one ZipFile for lookup, sequential walking and reading until close is called.
 */
package com.inet.plugin.fs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;

/**
 * A {@link ResourceFile} in the file system.
 */
public class FileResourceFile implements ResourceFile
{
    private final File file;

    /**
     * Create a new instance.
     * 
     * @param file the file
     */
    public FileResourceFile( @Nonnull File file )
    {
        this.file = file;
    }

    /**
     * Create a new instance.
     * 
     * @param path the path of the file
     */
    public FileResourceFile( @Nonnull String path )
    {
        this( new File( path ) );
    }

    @Override
    public FileResourceFile createChild( @Nonnull String name )
    {
        // The child file need not exist; the name is resolved against this file.
        return new FileResourceFile( new File( file, name ) );
    }

    @Override
    public String getName()
    {
        return file.getName();
    }

    @Override
    public boolean isDirectory()
    {
        return file.isDirectory();
    }

    @Override
    public boolean exists()
    {
        return file.exists();
    }

    @Override
    public String getAbsolutePath()
    {
        return file.getAbsolutePath();
    }

    @Override
    public ResourceFile[] listFiles()
    {
        // File.listFiles gives null both for a non-directory and on an I/O error, and both cases
        // pass through as null.
        File[] files = file.listFiles();
        if( files == null )
        {
            return null;
        }
        ResourceFile[] result = new ResourceFile[files.length];
        for( int i = 0; i < files.length; i++ )
        {
            // Each entry is wrapped, so callers never see java.io.File.
            result[i] = new FileResourceFile( files[i] );
        }
        return result;
    }

    @Override
    public ArchiveFile createArchiveFile() throws IOException
    {
        // read through the central directory, so the sizes of the entries are known
        ZipFile zip = new ZipFile( file );
        // Taken once, so getNextEntry walks the entries a single time from start to end; getEntry
        // works by name at any point and does not move this position.
        Enumeration<? extends ZipEntry> entries = zip.entries();
        return new ArchiveFile()
        {
            @Override
            public ZipEntry getEntry( String name )
            {
                return zip.getEntry( name );
            }

            @Override
            public ZipEntry getNextEntry()
            {
                return entries.hasMoreElements() ? entries.nextElement() : null;
            }

            @Override
            public InputStream getInputStream( ZipEntry zipEntry ) throws IOException
            {
                return zip.getInputStream( zipEntry );
            }

            @Override
            public String getName()
            {
                // A URI path with forward slashes on every platform, e.g. a Windows file gives
                // "/C:/plugins/a.zip".
                return file.toURI().getPath();
            }

            @Override
            public void close() throws IOException
            {
                zip.close();
            }
        };
    }

    @Override
    public String getPath()
    {
        return file.getPath();
    }

    @Override
    public long lastModified()
    {
        // 0 when the file does not exist.
        return file.lastModified();
    }

    @Override
    public @Nonnull URL getURL() throws MalformedURLException
    {
        // Built through the URI, so special characters are escaped in the URL.
        return file.toURI().toURL();
    }

    @Override
    public @Nonnull InputStream getInputStream() throws FileNotFoundException
    {
        // Each call opens a new stream that the caller must close.
        return new FileInputStream( file );
    }

    @Override
    public long length()
    {
        // 0 when the file does not exist.
        return file.length();
    }

    /**
     * @return the path of the file
     */
    @Override
    public String toString()
    {
        return file.getPath();
    }
}
