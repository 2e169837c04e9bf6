package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.IOFunctions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Abstract class for File appender. Methods are provided for archive the log into zip files.
 *
 */
public abstract class FileArchiver extends LogSetup
{

    private static final ConfigValue<Integer> maxLogSize = new ConfigValue<>( ConfigKey.LOG_MAXSIZE );

    private static final ConfigValue<Integer> maxArchiveNumber = new ConfigValue<>( ConfigKey.LOG_MAXNUMBER );

    /**
     * Starts at 100 so the very first archivIfNeeded call checks the file size.
     */
    private int writeCount = 100; // check by first write

    private boolean archivingDisabled;

    /**
     * This method need to return the file.
     *
     * @return the file
     */
    protected abstract @Nullable File getFile();

    /**
     * This method need to be called in the synchronized block before a log entry was added.
     */
    protected void archivIfNeeded()
    {
        // every 100 calls check the file size and archive the file if it is necessary
        writeCount++;
        // archive resets the counter to 0, so after that the size is checked on every 100th call.
        if( writeCount < 100 )
        {
            return;
        }
        archive();
    }

    /**
     * Overwrite this to provide a header of a new file. The default will write UTF8-BOM.
     *
     * @param newStream new OutputStream
     * @throws IOException thrown by stream
     */
    protected void writeNewFileHeader( OutputStream newStream ) throws IOException
    {
        // UTF-8 character encoding identification (UTF-8-BOM)
        newStream.write( new byte[]{(byte)0xef, (byte)0xbb, (byte)0xbf} );
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
    private final synchronized void archive()
    {
        writeCount = 0;
        File file = getFile();
        if( file == null )
        {
            return;
        }
        long logLength = file.length();
        // Integer division to KiB, then float division to MiB, compared with the limit in MiB.
        // Example: with a limit of 5, a 5120 KiB file gives 5.0 and is kept, while 5121 KiB gives
        // about 5.001 and is archived.
        if( !archivingDisabled && logLength / 1024 / 1024f > getMaxLogSize() )
        {
            String fullName = file.getParent() + File.separator + file.getName();
            String name = null;
            File nameFile = null;
            try
            {
                int counter = 1;
                // Picks the first unused name "<log file>.1.zip", ".2.zip" and so on. Because
                // nameFile starts as null, the loop runs at least once.
                while( nameFile == null || nameFile.exists() )
                {
                    name = fullName + "." + counter + ".zip";
                    nameFile = new File( name );
                    counter++;
                }
                compressFile( file, nameFile );
                try
                {
                    // clear the log file
                    FileOutputStream outputStream = new FileOutputStream( file );
                    // Opening the stream empties the file. The header is written again, so the
                    // emptied file starts like a new one.
                    writeNewFileHeader( outputStream );
                    outputStream.close();
                }
                catch( IOException ex )
                {
                    LogManager.getConfigLogger().error( "unable to clear log file! stopping archiving..." );
                    // A file that cannot be emptied stays above the limit, and every later check
                    // would zip the same content again. So this instance stops archiving for good.
                    archivingDisabled = true;
                }
                // A configured number of 0 or less keeps all archives.
                if( maxArchiveNumber.get() > 0 )
                {
                    deleteOldArchives( file );
                }
            }
            catch( IOException ex )
            {
                LogManager.getConfigLogger().error( "unable to archive log file to " + name );
            }
        }
    }

    /**
     * @return the current config value for {@link ConfigKey#LOG_MAXSIZE}.
     */
    protected int getMaxLogSize()
    {
        return maxLogSize.get();
    }

    /**
     * Writes a single zip entry named after the log file. The finally block closes the zip and
     * file streams even if copying fails.
     */
    private static void compressFile( File inputFile, File outFile ) throws IOException
    {
        final FileOutputStream fileStream = new FileOutputStream( outFile );
        final ZipOutputStream zipStream = new ZipOutputStream( fileStream );
        try
        {
            zipStream.putNextEntry( new ZipEntry( inputFile.getName() ) );
            final FastBufferedInputStream src = new FastBufferedInputStream( new FileInputStream( inputFile ), 1024 );
            IOFunctions.copyData( src, zipStream );
            zipStream.closeEntry();
            zipStream.finish();
            zipStream.flush();
            fileStream.flush();
            src.close();
        }
        finally
        {
            zipStream.close();
            fileStream.close();
        }
    }

    /**
     * List all archives sorted by the last modified property.
     *
     * @return the files
     */
    public File @Nonnull [] listSortedArchives()
    {
        File file = getFile();
        if( file == null )
        {
            return new File[0];
        }
        return listArchives( file );
    }

    /**
     * Get the last modification time of the log file.
     *
     * @return the time in milliseconds
     */
    public long lastModified()
    {
        File file = getFile();
        if( file == null )
        {
            return 0;
        }
        return file.lastModified();
    }

    private static @Nonnull File[] listArchives( final @Nonnull File archiveBase )
    {
        File[] files = archiveBase.getParentFile().listFiles( new FilenameFilter()
        {
            /**
             * {@inheritDoc}
             * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
             */
            @Override
            public boolean accept( File dir, String name )
            {
                // Accepts names that start with the log file name and end in .<digits>.zip, the
                // pattern archive creates.
                return name.startsWith( archiveBase.getName() ) && name.matches( ".*\\.\\d+\\.zip" );
            }
        } );
        // Sorted oldest first by modification time; deleteOldArchives relies on this order.
        Arrays.sort( files, new Comparator<File>()
        {
            /**
             * Compare by actual modified
             *
             * @param f1 the first file
             * @param f2 the second file
             * @return the comparison result
             */
            public int compareModified( File f1, File f2 )
            {
                return Long.compare( f1.lastModified(), f2.lastModified() );
            }

            /**
             * {@inheritDoc}
             * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
             */
            @Override
            public int compare( File o1, File o2 )
            {
                return compareModified( o1, o2 );
            }
        } );
        return files;
    }

    private static void deleteOldArchives( @Nonnull File file )
    {
        File[] filesInDir = listArchives( file );
        int maxNum = maxArchiveNumber.get();
        if( filesInDir.length > maxNum && maxNum > 0 )
        {
            // Example: 7 archives with a limit of 5 deletes the 2 oldest. A failed delete is
            // logged and not retried.
            int deleteCount = filesInDir.length - maxNum;
            for( int i = 0; i < deleteCount; i++ )
            {
                if( !filesInDir[i].delete() )
                {
                    LogManager.getConfigLogger().error( "unable to delete old log file " + filesInDir[i] );
                }
            }
        }
    }
}
