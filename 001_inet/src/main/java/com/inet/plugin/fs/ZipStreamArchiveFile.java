package com.inet.plugin.fs;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * An {@link ArchiveFile} that is accessed using a {@link InputStream} to a zip archive.
 */
abstract class ZipStreamArchiveFile implements ArchiveFile
{
    private ZipInputStream zipInputStream;

    private ZipEntry currentEntry;

    /**
     * Opens the stream that is used to find the {@link ZipEntry}s or access its {@code InputStream}.
     * 
     * @throws IOException if an I/O error occurs
     */
    final void openStream() throws IOException
    {
        zipInputStream = createZipStream();
    }

    /**
     * Creates the {@link ZipInputStream}. Called on opening and when the stream needs to be
     * restarted.
     * 
     * @return the new stream
     * @throws IOException if an I/O error occurs
     */
    abstract ZipInputStream createZipStream() throws IOException;

    /** {@inheritDoc} */
    @Override
    public ZipEntry getEntry( String name ) throws IOException
    {
        // The zip stream only moves forward, so the search starts after the current entry and
        // wraps around once. current marks where the search began.
        String current = currentEntry == null ? null : currentEntry.getName();
        if( name.equals( current ) )
        {
            return currentEntry;
        }
        while( true )
        {
            currentEntry = zipInputStream.getNextEntry();
            // At end of stream the archive is reopened. If the search began before any entry was
            // read, the whole archive has been scanned without a match.
            if( currentEntry == null )
            {
                // end of the stream reached, restart from the beginning
                zipInputStream.close();
                zipInputStream = createZipStream();
                currentEntry = zipInputStream.getNextEntry();
                if( current == null )
                {
                    return null;
                }
            }
            String entryName = currentEntry.getName();
            if( entryName.equals( name ) )
            {
                return currentEntry;
            }
            else if( entryName.equals( current ) )
            {
                // Back at the starting entry after wrapping, so every entry has been seen without
                // a match.
                return null;
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public ZipEntry getNextEntry() throws IOException
    {
        currentEntry = zipInputStream.getNextEntry();
        return currentEntry;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws IOException
    {
        zipInputStream.close();
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getInputStream( ZipEntry zipEntry ) throws IOException
    {
        if( zipEntry == currentEntry )
        {
            // The returned stream is the shared archive stream positioned at this entry. It is
            // valid only until another entry is fetched, and closing it closes the archive.
            return zipInputStream;
        }
        // Any other entry is looked up by name, which may restart the stream.
        zipEntry = getEntry( zipEntry.getName() );
        return zipEntry != null ? zipInputStream : null;
    }

}
