package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Implementation of a {@link LoggingAppender} that write the events into a stream.
 */
class StreamAppender extends LogSetup implements LoggingAppender {

    /** The stream to write into. */
    private PrintStream logStream = System.out;

    /** Counter to avoid too much repeated traces */
    private TraceCounter traceCounter = new TraceCounter();

    /**
     * Shared by all appenders and replaced whenever the configured format changes; the default
     * prints e.g. "3/7 14:05:09".
     */
    private static DateFormat dateFormat = new SimpleDateFormat("M/d H:mm:ss");

    static {
        ForkJoinPool.commonPool().execute(() -> {
            // executed in background
            new ConfigValue<DateFormat>(ConfigKey.LOG_DATEFORMAT)
            {

                /**
                 * Create the date format for the specified string.
                 *
                 * @param format A string describing a date format
                 * @return the date format, also set to {@link StreamAppender#dateFormat}
                 * @throws IllegalArgumentException if format is bad
                 */
                protected DateFormat parseDateFormat( @Nonnull String format ) throws IllegalArgumentException
                {
                    // A blank or whitespace-only value falls back to the key's default format.
                    if( format.trim().isEmpty() )
                    {
                        // ignore empty values and use the default format
                        format = ConfigKey.LOG_DATEFORMAT.getDefault();
                    }
                    // Side effect of conversion: a bad pattern throws here before the assignment,
                    // so the previous format stays in use.
                    dateFormat = new SimpleDateFormat( format );
                    return dateFormat;
                }

                @Override
                protected Object convert( @Nonnull String strValue ) throws IllegalArgumentException
                {
                    return parseDateFormat( strValue );
                }
            };
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void append( @Nonnull LoggingEvent event )
    {
        // Read once, because closeLogStream can set the field to null between the check and the
        // writes.
        PrintStream stream = logStream;
        if( stream != null )
        {
            String prefix = event.getPrefix();
            Object message = event.getMessage();
            if( message instanceof Throwable )
            {
                logThrowable( stream, prefix, (Throwable)message, event );
            }
            else
            {
                writeLine( stream, event.getModule(), event.getLevel(), prefix + message, event.getLogID() );
            }
        }
    }

    /**
     * Logs a throwable with stack trace.
     *
     * @param stream the stream to write into.
     * @param prefix prefix for log line
     * @param throwable the throwable
     * @param event The LoggingEvent
     */
    private void logThrowable( @Nonnull PrintStream stream, @Nonnull String prefix, @Nonnull Throwable throwable,
                               LoggingEvent event )
    {
        // Once the trace limit is exceeded, only throwable.toString() is written, as a single
        // line.
        if( !traceCounter.traceLimitExceeded( event ) )
        {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace( new PrintWriter( writer ) );
            if( throwable instanceof SQLException )
            {
                // Append the chained next exceptions as well
                SQLException nextEx;
                SQLException ex = (SQLException)throwable;
                // Chained next exceptions are separate from causes and are absent from
                // printStackTrace output, so they are added by hand.
                while( (nextEx = ex.getNextException()) != null )
                {
                    writer.write( "\n\t" + nextEx );
                    ex = nextEx;
                }
            }
            String stackTrace = writer.toString();
            // The first line keeps the event level; the rest, starting at the newline, is written
            // at TRACE.
            int index = stackTrace.indexOf( '\n' );
            if( index >= 0 ) 
            {
                // Log the stack trace as trace in an own line
                writeLine( stream, event.getModule(), event.getLevel(), prefix + stackTrace.substring( 0, index ), event.getLogID() );
                writeLine( stream, event.getModule(), LogLevel.TRACE, stackTrace.substring( index ), event.getLogID() );
                return;
            }
        }
        // Also reached when the stack trace has no line break.
        writeLine( stream, event.getModule(), event.getLevel(), throwable.toString(), event.getLogID() );
    }

    @SuppressFBWarnings(value="STCAL_STATIC_SIMPLE_DATE_FORMAT_INSTANCE", justification="Call from single thread")
    private static final void writeLine( @Nonnull PrintStream stream, String module, LogLevel level, String message, String logID )
    {
        String prefix = "[" + module + "," + level + "," + dateFormat.format( new Date() ) + ","+logID+"] ";
        // Each line becomes its own output line with the same prefix; empty lines are skipped and
        // an empty message writes nothing.
        StringTokenizer tokenizer = new StringTokenizer( message, "\n\r" );
        while( tokenizer.hasMoreTokens() )
        {
            stream.println( prefix + tokenizer.nextToken() );
        }
    }

    /**
     * Set the log stream.
     *
     * @param logStream the stream to set
     */
    void setLogStream( PrintStream logStream )
    {
        this.logStream = logStream;
    }

    /**
     * Get the log stream.
     *
     * @return the logStream
     */
    PrintStream getLogStream()
    {
        return logStream;
    }

    /**
     * Close the current log stream.
     */
    void closeLogStream()
    {
        if( logStream != null )
        {
            // System.out and System.err are never closed; after this call append writes nothing
            // until a new stream is set.
            if( logStream != System.out && logStream != System.err )
            {
                logStream.close();
            }
            logStream = null;
        }
    }

    /**
     * Set the given counter.
     * 
     * @param newCounter the counter
     */
    void setTraceCounter( TraceCounter newCounter )
    {
        traceCounter = newCounter;
    }
}
