/*
 * Keeps serialized values in a .data file and one index record per value, holding data position,
 * size and key, in a .index file. loadIndex must run first: it registers each stored record as a
 * FileSwapData placeholder in the cache map and opens the writers that writeEntry, markRemoved and
 * compact use. writeEntry appends a value and its record, and markRemoved overwrites a record's
 * position and size with -1. compact later moves the surviving data and records down over those
 * gaps, while loadEntry looks up moved positions in compactIndex. onShutdown swaps every value out
 * and closes the files, deleting them when the map held nothing.
 */
package com.inet.cache.internal;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.LoaderUtils;
import com.inet.error.ErrorCode;
import com.inet.lib.io.ChunkedInputStream;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.PositionInputStream;
import com.inet.lib.util.DebugUtils;
import com.inet.thread.ThreadUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.SuppressFBWarnings;

/**
 * A class that creates a file to store persistence data. During the save always a ".index" is created and a ".data" for
 * the data.
 */
class SwapFileStore extends ShutdownFinalizerBase<PersistenceKey, InetSerializable>
{

    /**
     * Maps serializer class names to loaded classes, so repeated reads skip the class lookup.
     */
    private final static ConcurrentMap<String, Class<?>> classCache = new ConcurrentHashMap<>();

    /**
     * True only in debug mode and only when the JsonData annotation class can be loaded;
     * writeEntry then rejects serializers that lack that annotation.
     */
    private static final boolean annotationsLoaded;
    static
    {
        boolean active = false;
        if( DebugUtils.DEBUG )
        {
            try
            {
                Class.forName( "com.inet.annotations.JsonData" );
                active = true;
            }
            catch( ClassNotFoundException exc )
            {
                // keep false
            }
        }
        annotationsLoaded = active;
    }

    /**
     * dataFile and indexFile are fixed at construction. dataWriter, indexWriter and indexAccess
     * stay null until loadIndex opens them, and entries is set by loadIndex and cleared by
     * onShutdown.
     */
    private File dataFile;

    private File indexFile;

    private DataFileWriter dataWriter;

    private FileOutputStream indexWriter;

    private RandomAccessFile indexAccess;

    private CacheMap<PersistenceKey, InetSerializable> entries;

    /**
     * Set only while compact runs, and maps each moved key to its new FileSwapData. It is
     * volatile, so loadEntry on other threads sees when it is set and cleared.
     */
    private volatile Map<PersistenceKey, FileSwapData> compactIndex;

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    SwapFileStore( File relativDir, String name )
    {
        this.dataFile = new File( relativDir, name + ".data" );
        this.indexFile = new File( relativDir, name + ".index" );
    }

    /**
     * A data record is one length byte, the serializer class name in UTF-8, then the serializer's
     * output. The length is written as a single byte to match readFromDisk, which reads it with
     * read().
     */
    public CacheValue<PersistenceKey, InetSerializable> writeEntry( PersistenceKey key, InetSerializable value ) throws IOException
    {
        InetSerializer serializer = value.getSerializer();
        Class<? extends InetSerializer> serializerClass = serializer.getClass();
        if( annotationsLoaded && serializerClass.getDeclaredAnnotation( JsonData.class ) == null )
        {
            throw new IOException(
                serializerClass + " has no annotation loaded from " + serializerClass.getProtectionDomain().getCodeSource().getLocation() );
        }
        // store the serializer class name so that the read operation can create it
        byte[] name = serializerClass.getName().getBytes( StandardCharsets.UTF_8 );
        long oldPos;
        long size;
        int index;
        try
        {
            // The 64 KiB buffer must be flushed before dataFile.length is read, or the computed
            // size would miss the buffered bytes.
            OutputStream out = new FastBufferedOutputStream( dataWriter, 64 * 1024 );
            out.write( name.length );
            out.write( name );
            serializer.write( out, value );
            out.flush();
            // Size is the file length after the flush minus the start of this write; for example a
            // length of 5000 and a write start of 4200 give a size of 800.
            size = dataFile.length();
            oldPos = dataWriter.getWriteStart();
            size = size - oldPos;
            DataOutputStream indexOut = new DataOutputStream( new FastBufferedOutputStream( indexWriter ) );
            // The current index file length is the offset of the record about to be appended;
            // FileSwapData keeps it so markRemoved can seek back to this record.
            index = (int)indexFile.length();
            // An index record is an 8-byte position, an 8-byte size and the key in writeUTF form,
            // which is the layout that loadIndex and compact read.
            indexOut.writeLong( oldPos );
            indexOut.writeLong( size );
            indexOut.writeUTF( key.keyValue() );
            indexOut.flush();
        }
        finally
        {
            // during a compact the write is ended by the compact itself
            if( compactIndex == null )
            {
                dataWriter.endWrite();
            }
        }
        // The returned FileSwapData points at both the data position and the index record.
        return new FileSwapData( this, oldPos, size, index );
    }

    /**
     * While compact runs, an entry's data may have moved. The key's new position is looked up in
     * compactIndex under the same per-key semaphore that compact holds while moving that entry, so
     * a read never sees a half-moved record. Outside a compaction the given position is read
     * directly.
     */
    InetSerializable loadEntry( CacheEntry<PersistenceKey, InetSerializable> entry, long pos ) throws CacheLoadException
    {
        Map<PersistenceKey, FileSwapData> indexMap = compactIndex;
        if( indexMap != null )
        {
            PersistenceKey key = entry.getKey();
            try( ThreadUtils.Semaphore semap = ThreadUtils.getSemaphore( key ) )
            {
                synchronized( semap )
                {
                    FileSwapData compactData = indexMap.get( key );
                    if( compactData != null )
                    {
                        pos = compactData.getPosition();
                    }
                    return readFromDisk( entry, pos );
                }
            }
        }
        return readFromDisk( entry, pos );
    }

    /**
     * Opens a fresh stream for each read and skips to pos, then loads the serializer class named
     * in the record and creates it with newInstance, so each serializer needs a no-arg
     * constructor. Any failure, including a truncated or missing file, becomes a
     * CacheLoadException naming the key and position.
     */
    private InetSerializable readFromDisk( CacheEntry<PersistenceKey, InetSerializable> entry, long pos ) throws CacheLoadException
    {
        try( InputStream raf = new FileInputStream( dataFile ) )
        {
            raf.skip( pos );
            FastBufferedInputStream in = new FastBufferedInputStream( raf, 32 * 1024 );
            int length = in.read();
            byte[] className = new byte[length];
            in.readNBytes( className, 0, length );
            String name = new String( className, StandardCharsets.UTF_8 );
            // A ClassNotFoundException cannot leave the lambda as a checked exception, so it is
            // rethrown through ErrorCode.throwAny and ends up in the catch below.
            InetSerializer deserializer = (InetSerializer)classCache.computeIfAbsent( name, clsName -> {
                try
                {
                    return LoaderUtils.classForName( clsName, null );
                }
                catch( ClassNotFoundException exc )
                {
                    throw ErrorCode.throwAny( exc );
                }
            } ).newInstance();
            return deserializer.read( in );
        }
        catch( Throwable ex )
        {
            throw new CacheLoadException( entry.getKey() + " at pos: " + pos, ex );
        }
    }

    /**
     * Overwrites the position and size of the index record at indexPos with -1, which loadIndex
     * and compact treat as removed; the key bytes stay in place. The lock on indexAccess keeps
     * this seek and write from interleaving with compact's writes.
     */
    void markRemoved( int indexPos )
    {
        try
        {
            synchronized( indexAccess )
            {
                indexAccess.seek( indexPos );
                indexAccess.writeLong( -1L );
                indexAccess.writeLong( -1L );
            }
        }
        catch( IOException ex )
        {
            throw new CacheLoadException( "Remove failed", ex );
        }
    }

    /**
     * Close the output file to store all changes.
     */
    @Override
    public void onShutdown()
    {
        // The emptiness check is taken before swapAll. swapAll writes every value to disk so the
        // data outlives this run; a failure there is logged, and the files are still closed.
        boolean nothingStored = false;
        if( entries != null )
        {
            nothingStored = entries.size() == 0;
            try
            {
                entries.swapAll();
            }
            catch( Exception ex )
            {
                MemoryObserver.logger.error( ex );
                ex.printStackTrace( System.err );
            }
            entries.clearEntries( false );
            entries = null;
        }
        // Closes the files before any delete, so the delete works on closed handles.
        finish();
        if( nothingStored )
        {
            // nothing stored then delete all files
            dataFile.delete();
            // Deleting the parent directory succeeds only if nothing else is left in it.
            indexFile.delete();
            dataFile.getParentFile().delete();
        }
    }

    /**
     * Closes each of the three handles in its own try block, so a failing close does not leave the
     * others open; errors are only logged at debug level.
     */
    @Override
    void finish()
    {
        try
        {
            if( dataWriter != null )
            {
                dataWriter.close();
            }
        }
        catch( IOException ex )
        {
            MemoryObserver.logger.debug( ex );
        }
        try
        {
            if( indexWriter != null )
            {
                indexWriter.close();
            }
        }
        catch( IOException ex )
        {
            MemoryObserver.logger.debug( ex );
        }
        try
        {
            if( indexAccess != null )
            {
                indexAccess.close();
            }
        }
        catch( IOException ex )
        {
            MemoryObserver.logger.debug( ex );
        }
    }

    /**
     * Init all entries from the index file.
     */
    void loadIndex( CacheMap<PersistenceKey, InetSerializable> entries ) throws IOException
    {
        // Reads records until the stream is empty and uses each record's start offset as its index
        // position. Records with a negative position or size were removed and are skipped; every
        // other record becomes a FileSwapData placeholder in the map.
        this.entries = entries;
        if( indexFile.exists() && indexFile.length() > 0 )
        {
            try( PositionInputStream indexIn = new PositionInputStream( new FastBufferedInputStream( new FileInputStream( indexFile ), 32 * 1024 ) ) ;
                 DataInputStream indexInData = new DataInputStream( indexIn ) )
            {
                try
                {
                    do
                    {
                        int pos = (int)indexIn.getPosition();
                        long location = indexInData.readLong();
                        long size = indexInData.readLong();
                        String key = indexInData.readUTF();
                        if( location >= 0 && size >= 0 )
                        {
                            FileSwapData data = new FileSwapData( this, location, size, pos );
                            entries.putValue( PersistenceKey.createFromDeserializedKey( key ), data );
                        }
                    }
                    while( indexInData.available() > 0 );
                }
                catch( IOException exc )
                {
                    // On a corrupt or truncated index, the read position, file size and count of
                    // entries loaded so far are attached as a suppressed exception before
                    // rethrowing.
                    exc.addSuppressed(
                        new IOException( "Position: " + indexIn.getPosition() + ", Size: " + indexFile.length() + ", Entry count: " + entries.size() ) );
                    throw exc;
                }
            }
        }
        // append to the existing files only if entries were loaded
        boolean append = entries.size() > 0;
        // Both writers get the same append flag; with append false, the FileOutputStream truncates
        // the index file. indexAccess opens the same file for the in-place overwrites done by
        // markRemoved and compact.
        dataWriter = new DataFileWriter( dataFile, append );
        indexWriter = new FileOutputStream( indexFile, append );
        indexAccess = new RandomAccessFile( indexFile, "rw" );
    }

    /**
     * The first swapAll makes every in-memory value part of the data file. A zero-length write is
     * issued on dataWriter before compactIndex is set, and writeEntry skips endWrite while
     * compactIndex is set, so the single endWrite in the finally ends all of them.
     */
    void compact() throws Exception
    {
        // swap out to fill swap data structure
        entries.swapAll();
        try
        {
            dataWriter.write( ChunkedInputStream.EMPTY_BYTES, 0, 0 );
            // while set, reads look up the moved positions here
            compactIndex = new ConcurrentHashMap<>();
            entries.swapAll();
            synchronized( indexAccess )
            {
                // write positions for moved entries
                long nextDataPos = 0;
                long nextIndexPos = 0;
                FileChannel dataAccess = null;
                try( PositionInputStream indexIn = new PositionInputStream( new FastBufferedInputStream( new FileInputStream( indexFile ), 32 * 1024 ) );
                     DataInputStream indexInData = new DataInputStream( indexIn ) )
                {
                    while( indexInData.available() > 0 )
                    {
                        long dataPos = indexInData.readLong();
                        long size = indexInData.readLong();
                        String strKey = indexInData.readUTF();
                        // valid entry
                        if( dataPos >= 0 && size >= 0 )
                        {
                            if( dataAccess != null )
                            {
                                // a gap was found before: move the data and the index record of this entry
                                // down to the current write positions
                                FileSwapData oldData =
                                    new FileSwapData( this, nextDataPos, size, (int)nextIndexPos );
                                PersistenceKey key = PersistenceKey.createFromDeserializedKey( strKey );
                                try( ThreadUtils.Semaphore semap = ThreadUtils.getSemaphore( key ) )
                                {
                                    synchronized( semap )
                                    {
                                        // The new position goes into both the map and compactIndex
                                        // under the key's semaphore, the lock loadEntry also
                                        // takes, so a reader sees either the old or the moved
                                        // location.
                                        entries.putValue( key, oldData );
                                        compactIndex.put( key, oldData );
                                        indexAccess.writeLong( nextDataPos );
                                        indexAccess.writeLong( size );
                                        indexAccess.writeUTF( strKey );
                                        nextIndexPos = indexAccess.getFilePointer();
                                        long written;
                                        while( size > 0 )
                                        {
                                            // The chunk size is capped at the gap, dataPos -
                                            // nextDataPos, so source and target ranges never
                                            // overlap. For example, with a 100-byte gap, 250 bytes
                                            // at 1100 move to 1000 in chunks of 100, 100 and 50.
                                            // The channel writes at its own position, which starts
                                            // at nextDataPos.
                                            written = dataAccess.transferTo( dataPos, Math.min( dataPos - nextDataPos, size ), dataAccess );
                                            // A transfer of zero bytes would make the loop spin
                                            // forever, so it is raised as an IOException.
                                            if( written == 0 )
                                            {
                                                throw new IOException(
                                                    "Zero bytes was written: pos: " + dataPos + ", next: " + nextDataPos + ", size: " + size );
                                            }
                                            nextDataPos += written;
                                            size -= written;
                                            dataPos += written;
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // no gap found yet: only remember the end positions
                                nextDataPos = dataPos + size;
                                nextIndexPos = indexIn.getPosition();
                            }
                        }
                        else
                        {
                            // we have a gap to close!
                            if( dataAccess == null )
                            {
                                // first NOT valid entry found: init file access
                                dataAccess = FileChannel.open( dataFile.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE );
                                dataAccess.position( nextDataPos );
                                indexAccess.seek( nextIndexPos );
                            }
                        }
                    }
                }
                // Only when a gap was found are both files truncated and indexWriter and
                // dataWriter moved to the new ends; trailing removed records are dropped here too.
                // Without a gap, neither file changes.
                if( dataAccess != null )
                {
                    indexAccess.getChannel().truncate( nextIndexPos );
                    indexWriter.getChannel().position( nextIndexPos );
                    dataAccess.truncate( nextDataPos );
                    // move the writer to the new end of the data
                    dataWriter.seek( nextDataPos );
                    dataAccess.close();
                }
            }
        }
        finally
        {
            // Clearing compactIndex sends reads back to direct positions, and endWrite ends the
            // write opened for this compaction.
            compactIndex = null;
            dataWriter.endWrite();
        }
    }

}
