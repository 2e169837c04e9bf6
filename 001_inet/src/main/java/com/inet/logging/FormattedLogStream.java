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
 * {@link LoggingAppender} to produce a readable string. {@link Throwable}s will be expanded to all their causes. The
 * first line (which is the message) of a {@link Throwable} will be kept in the first line of the sequence.
 * All following lines will be printed with the {@link LogLevel}
 * {@link LogLevel#TRACE}.<br>
 * For example the construct
 * 
 * <pre>
 * <code>
 * LogManager.getLogger( "Executing" ).info( "SELECT * FROM [dbo].[Artikel];" );
 * LogManager.getLogger( "Executing" ).trace( "TRACE INFO TEST" );
 * LogManager.getLogger( "Executing" ).error( new SQLException( "invalid column 'test'" ) );
 * </code>
 * </pre>
 * 
 * produce the following output:
 *
 * <pre>
 * <code>
 * [Executing,INFO,6/12 5:12:24,44fb08ba-da43-4b31-954f-546d9b570b6c] SELECT * FROM [dbo].[Artikel];
 * [Executing,TRACE,6/12 5:12:25,44fb08ba-da43-4b31-954f-546d9b570b6c] TRACE INFO TEST
 * [Executing,ERROR,6/12 5:12:25,44fb08ba-da43-4b31-954f-546d9b570b6c] java.sql.SQLException: invalid column 'test'
 * [Executing,TRACE,6/12 5:12:25,44fb08ba-da43-4b31-954f-546d9b570b6c] 	at org.junit.Assert.fail(Assert.java:88)
 * ...
 * </code>
 * </pre>
 */
class FormattedLogStream extends StaticInit implements LoggingAppender
{

    private PrintStream stream = System.out;

    private TraceCounter traceCounter = new TraceCounter();

    /**
     * Default pattern until the configured one is parsed. It is replaced as a whole, never changed
     * in place.
     */
    static DateFormat dateFormat = new SimpleDateFormat( "M/d H:mm:ss" );

    /**
     * initial the parsing is done after startup to speed up the application startup
     */
    static
    {
        ForkJoinPool.commonPool().execute( () -> {
            new ConfigValue<DateFormat>( ConfigKey.LOG_DATEFORMAT )
            {
                @Override
                protected DateFormat convert( @Nonnull String strValue ) throws IllegalArgumentException
                {
                    // A blank setting falls back to the key's default pattern.
                    if( strValue.trim().isEmpty() )
                    {
                        strValue = ConfigKey.LOG_DATEFORMAT.getDefault();
                    }
                    return dateFormat = new SimpleDateFormat( strValue );
                }
            };
        } );
    }

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    public void append( @Nonnull LoggingEvent event )
    {
        // Read once into a local, so a concurrent close() that nulls the field cannot hit between
        // the check and the use. After close() events are dropped.
        PrintStream out = stream;
        if( out != null )
        {
            String prefix = event.getPrefix();
            Object message = event.getMessage();
            if( message instanceof Throwable )
            {
                appendThrowable( out, prefix, (Throwable)message, event );
            }
            else
            {
                printLines( out, event.getModule(), event.getLevel(), prefix + message, event.getLogID() );
            }
        }
    }

    /**
     * Appends a throwable with its stack trace to the stream. The format is:
     * <ol>
     * <li>The first line of the stack trace is printed with the prefix and the level of the event.
     * <li>All following lines, including chained {@link SQLException}s, are printed with level {@link LogLevel#TRACE}.
     * <li>If the trace limit is exceeded, only the string form of the {@link Throwable} is printed.
     * </ol>
     *
     * @param stream to append the information
     * @param prefix that start the line
     * @param event the throwable from the trace
     * @param inEvent to get the logging information from
     */
    private void appendThrowable( @Nonnull PrintStream stream, @Nonnull String prefix, @Nonnull Throwable event,
                                  LoggingEvent inEvent )
    {
        // Past the trace limit only the short toString() form is printed, at the event's level.
        if( !traceCounter.traceLimitExceeded( inEvent ) )
        {
            StringWriter stringWriter = new StringWriter();
            event.printStackTrace( new PrintWriter( stringWriter ) );
            Throwable cause2 = event;
            // Chained SQLExceptions are not part of printStackTrace output. Each one is added on
            // its own line so it becomes a TRACE line below.
            if( cause2 instanceof SQLException )
            {
                cause2 = ( (SQLException)cause2 ).getNextException();
                while( cause2 != null )
                {
                    stringWriter.write( "\n\t" + cause2 );
                    cause2 = ( (SQLException)cause2 ).getNextException();
                }
            }

            String toString = stringWriter.toString();
            // The first line holds the message and keeps the event's level. Everything after it is
            // logged as TRACE.
            int indexOfNewLine = toString.indexOf( "\n" );
            if( indexOfNewLine >= 0 )
            {
                printLines( stream, inEvent.getModule(), inEvent.getLevel(),
                            prefix + toString.substring( 0, indexOfNewLine ), inEvent.getLogID() );
                // This text starts with the newline. The tokenizer drops empty pieces, so no blank
                // line is printed.
                printLines( stream, inEvent.getModule(), LogLevel.TRACE, toString.substring( indexOfNewLine ),
                            inEvent.getLogID() );
                return;
            }
        }
        printLines( stream, inEvent.getModule(), inEvent.getLevel(), event.toString(), inEvent.getLogID() );
    }

    /**
     * The shared SimpleDateFormat keeps state while formatting, so calls must not overlap.
     */
    @SuppressFBWarnings( value = "STCAL_STATIC_SIMPLE_DATE_FORMAT_INSTANCE", justification = "Call from single thread" )
    private final static void printLines( @Nonnull PrintStream stream, String module, LogLevel level, String text,
                                          String logID )
    {
        // One timestamp for all lines of the text, so a stack trace shares a single prefix.
        String prefix = "[" + module + "," + level + "," + dateFormat.format( new Date() ) + "," + logID + "] ";
        // Both \n and \r separate lines, so \r\n counts as one break and empty lines vanish. Empty
        // text prints nothing.
        StringTokenizer stringTokenizer = new StringTokenizer( text, "\n\r" );
        while( stringTokenizer.hasMoreTokens() )
        {
            stream.println( prefix + stringTokenizer.nextToken() );
        }
    }

    /**
     * Sets the print stream. This method sets the print stream destination of this instance. Use
     * {@link #close()} before setting it. The default value is {@link System#out}.
     * 
     * @param stream the {@link PrintStream} of this {@link LoggingAppender}
     */
    void setStream( PrintStream stream )
    {
        this.stream = stream;
    }

    /**
     * Returns the print stream.
     * 
     * @return the print stream
     */
    PrintStream getStream()
    {
        return stream;
    }

    /**
     * Closes the print stream. This method closes the stream only if this stream is not {@link System#out} or
     * {@link System#err}.
     */
    void close()
    {
        if( stream != null )
        {
            // System.out and System.err are shared by the whole process and are never closed here.
            if( stream != System.out && stream != System.err )
            {
                stream.close();
            }
            stream = null;
        }
    }

    /**
     * Set the trace counter.
     * 
     * @param traceCounter the new trace counter.
     */
    void setTraceCounter( TraceCounter traceCounter )
    {
        this.traceCounter = traceCounter;
    }
}
