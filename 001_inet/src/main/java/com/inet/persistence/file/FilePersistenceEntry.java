/*
 * Implements a storage entry as a relative path string that becomes a real file path only when
 * used, so creating or resolving entries never touches the disk. Value methods work on the regular
 * file at that path; a folder or missing file counts as no value and gives null. I/O failures go
 * to ErrorCode.throwAny. Every write goes through getOutputStream, which creates the parent
 * folders first. Children are listed from the folder with the same path, and moveTo renames the
 * file or folder atomically.
 */
package com.inet.persistence.file;

import com.inet.error.ErrorCode;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.persistence.RandomAccessRead;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entry of the {@link FilePersistence}: the value is the file at the path below the app data folder, the children
 * are the files and folders in the folder of the same path.
 */
class FilePersistenceEntry extends PersistenceEntry
{

    private final FilePersistence persistence;

    /** The path relative to the app data folder, without a leading "/"; "" for the root. */
    private final String          path;

    /**
     * Creates an entry.
     * @param persistence the persistence
     * @param path the path relative to the app data folder
     */
    FilePersistenceEntry( FilePersistence persistence, String path )
    {
        this.persistence = persistence;
        this.path = path;
    }

    /**
     * Recomputed on every call, so the entry always reflects the current disk state. The root's
     * empty path maps to the app data folder itself.
     */
    private Path file()
    {
        return persistence.getPersistenceFolder().resolve( path );
    }

    @Override
    public @Nonnull String getPath()
    {
        // The root gives "/", and "users/a.json" gives "/users/a.json".
        return "/" + path;
    }

    @Override
    public @Nonnull PersistenceEntry resolve( @Nonnull String relativePath ) throws NullPointerException, IllegalArgumentException
    {
        // Builds on this entry's own path. Empty segments from leading, trailing or doubled
        // slashes are skipped, so "/a//b/" resolved from the root gives "a/b". Every other segment
        // goes through PersistenceHelper.checkName before it is appended.
        StringBuilder builder = new StringBuilder( path );
        for( String name : relativePath.split( "/" ) )
        {
            if( name.isEmpty() )
            {
                continue;
            }
            PersistenceHelper.checkName( name );
            // No separator is added before the first segment of the root, so stored paths never
            // start with "/".
            if( builder.length() > 0 )
            {
                builder.append( '/' );
            }
            builder.append( name );
        }
        return new FilePersistenceEntry( persistence, builder.toString() );
    }

    @Override
    public PersistenceEntry getParent()
    {
        // Cuts at the last slash, so "a/b" has the parent "a". For "a", lastIndexOf gives -1, and
        // Math.max turns that into 0, which yields the root "" instead of a negative index.
        return path.isEmpty() ? null : new FilePersistenceEntry( persistence, path.substring( 0, Math.max( 0, path.lastIndexOf( '/' ) ) ) );
    }

    @Override
    public boolean exists()
    {
        // True for a file or a folder, so an entry that has only children exists even without a
        // value.
        return Files.exists( file() );
    }

    @Override
    public @Nonnull List<@Nonnull PersistenceEntry> getChildren()
    {
        List<PersistenceEntry> children = new ArrayList<>();
        // A regular file or a missing path has no children, which gives an empty list.
        if( Files.isDirectory( file() ) )
        {
            try( Stream<Path> files = Files.list( file() ) )
            {
                // Children are built through resolve with their file name, so they get the same
                // name check as any resolved path. Their order is the order of the directory
                // listing.
                files.forEach( child -> children.add( resolve( child.getFileName().toString() ) ) );
            }
            catch( IOException e )
            {
                ErrorCode.throwAny( e );
            }
        }
        return children;
    }

    @Override
    public String getString()
    {
        // Decodes as UTF-8, matching setString.
        byte[] bytes = getBytes();
        return bytes == null ? null : new String( bytes, StandardCharsets.UTF_8 );
    }

    @Override
    public void setString( @Nonnull String value ) throws NullPointerException
    {
        setBytes( value.getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public byte[] getBytes()
    {
        // A folder or missing path counts as no value, so null is returned instead of an error.
        if( !Files.isRegularFile( file() ) )
        {
            return null;
        }
        try
        {
            return Files.readAllBytes( file() );
        }
        catch( NoSuchFileException e )
        {
            return null;
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    @Override
    public void setBytes( byte @Nullable [] value ) throws NullPointerException
    {
        // Checked explicitly, so a null value fails before getOutputStream creates folders and
        // truncates the file.
        if( value == null )
        {
            throw new NullPointerException();
        }
        // try-with-resources closes the stream even if the write fails, which completes or aborts
        // the replacement.
        try( OutputStream out = getOutputStream() )
        {
            out.write( value );
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
        }
    }

    @Override
    public InputStream getInputStream()
    {
        if( !Files.isRegularFile( file() ) )
        {
            return null;
        }
        try
        {
            return Files.newInputStream( file() );
        }
        catch( NoSuchFileException e )
        {
            return null;
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    @Override
    public void setInputStream( @Nonnull InputStream value ) throws NullPointerException
    {
        // Only the output stream is closed here; the caller's input stream stays open.
        try( OutputStream out = getOutputStream() )
        {
            value.transferTo( out );
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
        }
    }

    @Override
    public OutputStream getOutputStream()
    {
        try
        {
            // Parent folders are created first, so writing a new path such as "a/b/c.json" works.
            // Files.newOutputStream without options creates the file or truncates an existing one.
            Files.createDirectories( file().getParent() );
            return Files.newOutputStream( file() );
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    @Override
    public RandomAccessRead getRandomAccessRead()
    {
        if( !Files.isRegularFile( file() ) )
        {
            return null;
        }
        try
        {
            // The file stays open until the returned object is closed, so closing it is the
            // caller's job.
            RandomAccessFile raf = new RandomAccessFile( file().toFile(), "r" );
            return new RandomAccessRead()
            {
                @Override
                public int read() throws IOException
                {
                    return raf.read();
                }

                @Override
                public int read( byte[] b, int off, int len ) throws IOException
                {
                    return raf.read( b, off, len );
                }

                @Override
                public void seek( long pos ) throws IOException
                {
                    raf.seek( pos );
                }

                @Override
                public long length() throws IOException
                {
                    return raf.length();
                }

                @Override
                public void close() throws IOException
                {
                    raf.close();
                }
            };
        }
        catch( IOException e )
        {
            throw ErrorCode.throwAny( e );
        }
    }

    @Override
    public long size()
    {
        // Folders and missing paths report 0, the same as an empty value.
        return Files.isRegularFile( file() ) ? file().toFile().length() : 0;
    }

    @Override
    public long lastModified()
    {
        // File.lastModified gives 0 for a missing path, so an entry without a file returns 0.
        return file().toFile().lastModified();
    }

    @Override
    public void deleteTree()
    {
        try
        {
            IOFunctions.deleteDir( file() );
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
        }
    }

    @Override
    public void deleteValue()
    {
        try
        {
            // Only a regular file is deleted. A folder entry keeps its children, and the call does
            // nothing for it.
            if( Files.isRegularFile( file() ) )
            {
                Files.delete( file() );
            }
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
        }
    }

    @Override
    public void moveTo( @Nonnull String newPath ) throws IllegalStateException, IllegalArgumentException
    {
        // Checked first, so a missing source is reported as IllegalStateException instead of an
        // I/O error from the move.
        if( !exists() )
        {
            throw new IllegalStateException( "Entry does not exist: " + getPath() );
        }
        // newPath is resolved from the root of the same persistence, which also checks its segment
        // names.
        Path target = ((FilePersistenceEntry)persistence.resolve( newPath )).file();
        // An existing target is refused before the move, so nothing is overwritten.
        if( Files.exists( target ) )
        {
            throw new IllegalArgumentException( "Entry exists already: " + newPath );
        }
        try
        {
            Files.createDirectories( target.getParent() );
            // ATOMIC_MOVE makes the move a single rename. The move throws an IOException where the
            // file system cannot do that, for example across file stores.
            Files.move( file(), target, StandardCopyOption.ATOMIC_MOVE );
        }
        catch( IOException e )
        {
            ErrorCode.throwAny( e );
        }
    }
}
