/*
 * Adapts an entry of the persistent storage to the ResourceFile interface by forwarding each query
 * to the wrapped PersistenceEntry. Navigation wraps child entries in new instances, and archive
 * access goes through the entry's URL.
 */
package com.inet.plugin.fs;

import com.inet.persistence.PersistenceEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

/**
 * {@link ResourceFile} to access the plugins persistence storage.
 */
public class PersistenceResourceFile implements ResourceFile
{
    /**
     * Wrapped entry that every method delegates to; instances hold no other state.
     */
    private final PersistenceEntry entry;

    /**
     * Create a new instance
     * 
     * @param entry resource entry in the persistent storage
     */
    public PersistenceResourceFile( PersistenceEntry entry )
    {
        this.entry = entry;
    }

    /**
     * @return the entry in the persistence storage
     */
    public PersistenceEntry getEntry()
    {
        return entry;
    }

    @Override
    public PersistenceResourceFile createChild( @Nonnull String name )
    {
        return new PersistenceResourceFile( entry.resolve( name ) );
    }

    @Override
    public String getName()
    {
        return entry.getName();
    }

    @Override
    public boolean isDirectory()
    {
        // An entry counts as a directory only when it has at least one child, so an empty
        // directory reports false.
        return entry.getChildren().size() > 0;
    }

    @Override
    public boolean exists()
    {
        return entry.exists();
    }

    @Override
    public String getAbsolutePath()
    {
        // Same value as getPath; the storage path has no separate absolute form here.
        return entry.getPath();
    }

    @Override
    public ResourceFile[] listFiles()
    {
        List<PersistenceEntry> children = entry.getChildren();
        // A fresh array is built on each call, with children kept in the entry's order; no
        // children gives an empty array.
        ResourceFile[] files = new ResourceFile[children.size()];
        for( int i = 0; i < files.length; i++ )
        {
            files[i] = new PersistenceResourceFile( children.get( i ) );
        }
        return files;
    }

    @Override
    public ArchiveFile createArchiveFile() throws ZipException, IOException
    {
        // The archive is read through the entry URL, so a MalformedURLException from getURL
        // surfaces here as an IOException.
        return new UrlArchiveFile( getURL() );
    }

    @Override
    public String getPath()
    {
        return entry.getPath();
    }

    @Override
    public long lastModified()
    {
        return entry.lastModified();
    }
    
    @Override
    public String toString()
    {
        return entry.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull URL getURL() throws MalformedURLException
    {
        return entry.toURL();
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull InputStream getInputStream() throws FileNotFoundException
    {
        InputStream stream = entry.getInputStream();
        // A null stream from the entry becomes a FileNotFoundException naming the path, which
        // keeps the return value non-null.
        if (stream == null)
        {
            throw new FileNotFoundException( getPath() );
        }
        return stream;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public long length()
    {
        return entry.size();
    }
    
}
