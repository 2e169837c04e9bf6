package com.inet.plugin.fs;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.ZipException;

import javax.annotation.Nonnull;

/**
 * A file or directory of the server, e.g. in the file system, in a web application or in the persistence.
 */
public interface ResourceFile
{
    /**
     * @param name the name of the child
     * @return the child with the given name, which may not exist
     */
    ResourceFile createChild( @Nonnull String name );

    /**
     * @return the name without the path
     */
    String getName();

    /**
     * @return true if this is a directory
     */
    boolean isDirectory();

    /**
     * @return true if this file exists
     */
    boolean exists();

    /**
     * @return the absolute path
     */
    String getAbsolutePath();

    /**
     * @return the files of this directory, or null if this is not a directory
     */
    ResourceFile[] listFiles();

    /**
     * Open this file as zip archive.
     * 
     * @return the archive
     * @throws ZipException if this is not a valid zip archive
     * @throws IOException if the file can't be read
     */
    ArchiveFile createArchiveFile() throws ZipException, IOException;

    /**
     * @return the path
     */
    String getPath();

    /**
     * @return the time of the last modification in milliseconds
     */
    long lastModified();

    /**
     * @return the URL of this file
     * @throws MalformedURLException if the file has no URL
     */
    @Nonnull
    URL getURL() throws MalformedURLException;

    /**
     * @return a new stream of the content
     * @throws FileNotFoundException if the file does not exist
     */
    @Nonnull
    InputStream getInputStream() throws FileNotFoundException;

    /**
     * @return the size in bytes
     */
    long length();
}
