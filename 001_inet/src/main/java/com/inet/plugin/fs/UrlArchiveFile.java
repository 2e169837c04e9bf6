/*
 * Reads a zip archive from a URL as a stream, with the URL kept so the zip stream can be created
 * from it.
 */
package com.inet.plugin.fs;

import com.inet.lib.io.FastBufferedInputStream;

import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipInputStream;

/**
 * An {@link ArchiveFile} that reads a zip archive from a URL.
 */
public class UrlArchiveFile extends ZipStreamArchiveFile
{
    private final URL url;

    /**
     * Opens the archive.
     * 
     * @param url the location of the archive
     * @throws IOException if the archive can't be opened
     */
    public UrlArchiveFile( URL url ) throws IOException
    {
        // Assigned first because createZipStream reads it; openStream is only called after that.
        this.url = url;
        openStream();
    }

    /** {@inheritDoc} */
    @Override
    ZipInputStream createZipStream() throws IOException
    {
        // The URL stream is buffered with 32768 bytes under the ZipInputStream.
        return new ZipInputStream( new FastBufferedInputStream( url.openStream(), 32768 ) );
    }

    /** {@inheritDoc} */
    @Override
    public String getName()
    {
        return url.getPath();
    }
}
