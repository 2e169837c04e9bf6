package com.inet.plugin.fs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Read access to the entries of a zip archive.
 */
public interface ArchiveFile extends Closeable
{
    /**
     * @param name the name of the entry
     * @return the entry or null if the archive has no entry with that name
     * @throws IOException if the archive can't be read
     */
    ZipEntry getEntry( String name ) throws IOException;

    /**
     * @return the next entry or null at the end of the archive
     * @throws IOException if the archive can't be read
     */
    ZipEntry getNextEntry() throws IOException;

    /**
     * @param zipEntry an entry of this archive
     * @return the content of the entry
     * @throws IOException if the archive can't be read
     */
    InputStream getInputStream( ZipEntry zipEntry ) throws IOException;

    /**
     * @return the name of the archive
     */
    String getName();
}
