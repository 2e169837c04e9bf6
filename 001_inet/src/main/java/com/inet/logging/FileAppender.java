package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.DriverManager;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Appends log events to a log file.
 */
public class FileAppender extends FileArchiver implements LoggingAppender {

    /** Is the log to jdbc driver defined. */
    private static final ConfigValue<Boolean> driverEnabled = new ConfigValue<>( ConfigKey.LOG_DRIVER )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // Any change to the driver flag re-applies the whole stream setup.
            applyConfig();
        }
    };

    /** PrintStream for logging JDBC events. */
    private static PrintStream driverStream;

    /** File stream used for logging. */
    private static FileOutputStream fileStream;

    /** Are the engine log enabled. */
    private static final ConfigValue<Boolean> engineEnabled = new ConfigValue<>( ConfigKey.LOG_ENGINE )
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // Any change to the engine flag re-applies the whole stream setup.
            applyConfig();
        }
    };

    /** The log file to write to. */
    private static ConfigValue<File> logFile = new ConfigValue( ConfigKey.LOG_FILE )
    {
        /**
         * Get a log file object for the specified name.
         *
         * @param name A name of a log file
         * @return the log file, or null for an empty name
         * @throws IllegalArgumentException if name has an invalid name for a file.
         */
        @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Admin config the file")
        protected File parseFile( @Nonnull String name ) throws IllegalArgumentException
        {
            // An empty name means no log file, so applyConfig falls back to System.out.
            if( name.length() > 0 )
            {
                // Made absolute so getParentFile is not null for a bare file name.
                File file = new File( name ).getAbsoluteFile();
                file.getParentFile().mkdirs();
                return file;
            }
            return null;
        }

        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // applyConfig returns early while logFile is null, so the field is set here in case
            // setValue runs before the static assignment completes.
            logFile = this;
            applyConfig();
        }

        @Override
        @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="Admin config the file")
        protected Object convert( @Nonnull String strValue ) throws IllegalArgumentException
        {
            return parseFile( strValue );
        }
    };

    /** Maximum size of the log. */
    private static final ConfigValue<Integer> maxSize = new ConfigValue<>( ConfigKey.LOG_MAXSIZE );

    /** Maximum number of log files. */
    private static final ConfigValue<Integer> maxNumber = new ConfigValue<>( ConfigKey.LOG_MAXNUMBER );

    static void applyConfig()
    {
        if( logFile == null )
        {
            return;
        }

        File file = logFile.get();
        boolean driver = driverEnabled.get();
        boolean engine = engineEnabled.get();

        // Turn off the previous driver stream, if it exists.
        if( !driver && driverStream != null && DriverManager.getLogStream() == driverStream )
        {
            // Detached only while DriverManager still uses this stream, so a stream set elsewhere
            // is kept.
            DriverManager.setLogStream( null );
            driverStream = null;
        }

        // The old stream is closed only after DriverManager and LogManager have the new one, so
        // neither is left writing into a closed stream.
        FileOutputStream oldFileStream = fileStream;
        Exception ex = null;
        PrintStream stream;

        // Without a file, or with both logs off, output goes to System.out.
        if( file == null || (!driver && !engine) )
        {
            stream = System.out;
        }
        else
        {
            try
            {
                // Create a new file stream, appending if the file already exists.
                fileStream = new FileOutputStream( file, true );

                // Write the UTF-8 byte order mark if the file is new
                if( file.length() == 0 )
                {
                    // The file is opened in append mode, so length 0 means a new or empty file and
                    // the byte order mark is written only once.
                    byte bytes[] = new byte[] { (byte)0xef, (byte)0xbb, (byte)0xbf };
                    fileStream.write( bytes );
                }

                stream = new PrintStream( fileStream, false, "UTF8" );
            }
            catch( Exception e )
            {
                // On failure both logs fall back to System.out; the error is reported only after
                // the switch is complete.
                ex = e;
                stream = System.out;
            }
        }

        // If log to driver is enabled.
        if( driver )
        {
            driverStream = stream;
            DriverManager.setLogStream( driverStream );
        }

        // Null when the engine log is off, even if the driver still writes into the file.
        LogManager.setLogStream( engine ? stream : null );

        // Close the previous file stream.
        if( oldFileStream != null )
        {
            try
            {
                oldFileStream.close();
            }
            catch( IOException e )
            {
                // A close failure replaces any open failure, so only the last error is reported.
                ex = e;
            }
        }

        if( ex != null )
        {
            Logger logger = LogManager.getConfigLogger();
            logger.error( "Could not create log stream to file: " + file );
            logger.error( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void append( @Nonnull LoggingEvent event )
    {
        // Events are not written here; this appender only checks whether the file must be
        // archived.
        archivIfNeeded();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected @Nullable File getFile()
    {
        return logFile.get();
    }
}
