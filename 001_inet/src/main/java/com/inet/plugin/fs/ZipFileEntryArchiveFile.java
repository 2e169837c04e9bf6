package com.inet.plugin.fs;

import com.inet.lib.io.FastBufferedInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * An {@link ArchiveFile} that access a entry part of a {@link ZipFile}.
 */
class ZipFileEntryArchiveFile extends ZipStreamArchiveFile implements ArchiveFile
{
    private ZipFile zipFile;

    private ZipEntry zipEntry;

    /**
     * Opens the stream that is used to find the {@link ZipEntry}s or access its {@code InputStream}.
     * 
     * @param zipFile {@link ZipFile} to open
     * @param zipEntry the entry who is opened
     * @throws IOException if an I/O error occurs
     */
    ZipFileEntryArchiveFile( ZipFile zipFile, ZipEntry zipEntry ) throws IOException, FileNotFoundException
    {
        // Both fields must be set before openStream, which calls createZipStream.
        this.zipFile = zipFile;
        this.zipEntry = zipEntry;
        openStream();
    }

    /** {@inheritDoc} */
    @Override
    ZipInputStream createZipStream() throws IOException
    {
        // Each call reopens the nested entry from its start; this is how a restart rewinds the
        // stream.
        InputStream in = zipFile.getInputStream( zipEntry );
        if( in == null )
        {
            throw new FileNotFoundException( zipFile.getName() + '/' + zipEntry.getName() );
        }
        // Reads the nested archive through a 32768-byte (32 KiB) buffer.
        return new ZipInputStream( new FastBufferedInputStream( in, 32768 ) );
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return zipEntry.getName();
    }

}
