/*
 * Describes a node of the storage tree: a path with an optional value and child entries, read and
 * written as bytes, strings or streams. Navigation and value access are left to subclasses.
 * getName, the glob search and toURL rely only on getPath, getChildren and getInputStream, so they
 * work for every implementation. search walks the tree one pattern segment per level, and toURL
 * wraps the entry in a URL whose connection reads the value on demand.
 */
package com.inet.persistence;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entry of the {@link Persistence}, addressed by a path like "/users/_abc/abc.json". An entry can hold a value and
 * child entries.
 */
public abstract class PersistenceEntry
{

    /**
     * @return the absolute path of the entry, starting with "/"
     */
    public abstract @Nonnull String getPath();

    /**
     * @return the last segment of the path
     */
    public @Nonnull String getName()
    {
        String path = getPath();
        // lastIndexOf gives -1 when there is no slash, so the whole path is returned. For
        // "/users/_abc/abc.json" the result is "abc.json", and for the root "/" it is the empty
        // string.
        return path.substring( path.lastIndexOf( '/' ) + 1 );
    }

    /**
     * Returns the entry for a path relative to this entry. The entry does not need to exist.
     * @param path the relative path, segments separated by "/"
     * @return the entry
     * @throws NullPointerException if path is null
     * @throws IllegalArgumentException if a segment is not a legal name
     */
    public abstract @Nonnull PersistenceEntry resolve( @Nonnull String path ) throws NullPointerException, IllegalArgumentException;

    /**
     * @return the parent or null for the root
     */
    public abstract PersistenceEntry getParent();

    /**
     * @return true, if the entry has a value or children
     */
    public abstract boolean exists();

    /**
     * @return the existing child entries
     */
    public abstract @Nonnull List<@Nonnull PersistenceEntry> getChildren();

    /**
     * Returns the existing entries below this entry whose relative path matches the glob pattern, e.g. "_???/*.json".
     * @param glob the pattern, segments separated by "/"
     * @return the matching entries
     */
    public @Nonnull List<@Nonnull PersistenceEntry> search( @Nonnull String glob )
    {
        List<PersistenceEntry> result = new ArrayList<>();
        // The pattern is split into one glob per tree level, and matching starts at level 0 with
        // this entry's children.
        search( this, glob.split( "/" ), 0, result );
        return result;
    }

    private static void search( PersistenceEntry entry, String[] segments, int index, List<PersistenceEntry> result )
    {
        PathMatcher matcher = FileSystems.getDefault().getPathMatcher( "glob:" + segments[index] );
        for( PersistenceEntry child : entry.getChildren() )
        {
            // Each child name is wrapped in a Path only so that the default file system's glob
            // matcher can test it.
            if( matcher.matches( Paths.get( child.getName() ) ) )
            {
                // Only matches at the depth of the last segment are added. A match at a shallower
                // level is searched further but is never returned itself.
                if( index == segments.length - 1 )
                {
                    result.add( child );
                }
                else
                {
                    search( child, segments, index + 1, result );
                }
            }
        }
    }

    /**
     * @return the value as UTF-8 string or null if there is no value
     */
    public abstract String getString();

    /**
     * @param value the new value, stored as UTF-8
     * @throws NullPointerException if value is null
     */
    public abstract void setString( @Nonnull String value ) throws NullPointerException;

    /**
     * @return the value or null if there is no value
     */
    public abstract byte[] getBytes();

    /**
     * @param value the new value
     * @throws NullPointerException if value is null
     */
    public abstract void setBytes( byte @Nullable [] value ) throws NullPointerException;

    /**
     * @return a stream of the value or null if there is no value
     */
    public abstract InputStream getInputStream();

    /**
     * @param value the new value
     * @throws NullPointerException if value is null
     */
    public abstract void setInputStream( @Nonnull InputStream value ) throws NullPointerException;

    /**
     * @return a stream that replaces the value when it is closed
     */
    public abstract OutputStream getOutputStream();

    /**
     * @return random access to the value or null if there is no value
     */
    public abstract RandomAccessRead getRandomAccessRead();

    /**
     * @return the size of the value in bytes
     */
    public abstract long size();

    /**
     * @return the time of the last change of the value in milliseconds
     */
    public abstract long lastModified();

    /**
     * Deletes the value and all children.
     */
    public abstract void deleteTree();

    /**
     * Deletes the value but not the children.
     */
    public abstract void deleteValue();

    /**
     * Moves the entry with its children to a new path.
     * @param newPath the absolute new path
     * @throws IllegalStateException if the entry does not exist
     * @throws IllegalArgumentException if the new path is not legal or exists already
     */
    public abstract void moveTo( @Nonnull String newPath ) throws IllegalStateException, IllegalArgumentException;

    /**
     * Returns a URL that reads the value of this entry.
     * @return the URL
     */
    @SuppressWarnings( "deprecation" )
    public URL toURL()
    {
        try
        {
            // The handler is passed directly, so no handler for the "persistence" protocol has to
            // be registered. The URL text carries only the path, and reading goes back to this
            // entry object.
            return new URL( null, "persistence:" + getPath(), new URLStreamHandler()
            {
                @Override
                protected URLConnection openConnection( URL url )
                {
                    return new URLConnection( url )
                    {
                        // Nothing has to be opened in advance; the value is fetched when
                        // getInputStream is called.
                        @Override
                        public void connect()
                        {
                            // nothing to connect
                        }

                        @Override
                        public InputStream getInputStream() throws IOException
                        {
                            InputStream in = PersistenceEntry.this.getInputStream();
                            // A missing value becomes FileNotFoundException, so URL readers get
                            // the usual not-found error instead of a null stream.
                            if( in == null )
                            {
                                throw new FileNotFoundException( getPath() );
                            }
                            return in;
                        }
                    };
                }
            } );
        }
        catch( MalformedURLException e )
        {
            // Reached only if the URL constructor rejects the text. It is rethrown unchecked
            // because toURL declares no checked exception.
            throw new IllegalStateException( e );
        }
    }
}
