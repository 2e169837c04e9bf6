package com.inet.logging;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.TimeoutException;
import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

/**
 * Logging for static components.
 * 
 */
public abstract class AbstractStaticLogger implements Logger
{

    @Nonnull
    private final String moduleName;

    /**
     * Verbosity threshold from Logger.NONE (-1) to Logger.PARANOID (4). A higher value lets more
     * levels through, as the isXxx checks below show.
     */
    private int logLevel;

    /**
     * Null until the first addFilter call. Each call replaces it with a copy one element longer,
     * so an array read before the call is not written to.
     */
    BiPredicate<LogLevel, Object>[] filters;

    /**
     * Create a new logger for the given module. The default log level is {@link Logger#ERROR}.
     * 
     * @param moduleName name of the module
     */
    public AbstractStaticLogger( @Nonnull String moduleName )
    {
        this.moduleName = moduleName;
        logLevel = Logger.ERROR;
    }

    /**
     * Get the name of this logger.
     * 
     * @return name of the logger
     */
    @Nonnull
    public String getName()
    {
        return moduleName;
    }

    @Override
    public void status( Object msg )
    {
        log( LogLevel.STATUS, null, msg );
    }

    @Override
    public void status( String method, Object msg )
    {
        log( LogLevel.STATUS, method, msg );
    }

    @Override
    public void debug( Object msg )
    {
        log( LogLevel.DEBUG, null, msg );
    }

    @Override
    public void debug( String method, Object msg )
    {
        log( LogLevel.DEBUG, method, msg );
    }

    @Override
    public void error( Object msg )
    {
        log( LogLevel.ERROR, null, msg );
    }

    @Override
    public void error( Throwable ex )
    {
        // A client abort is logged at debug level instead of error, so a dropped connection does
        // not show up as an error. A null throwable still goes to error.
        if( ex != null && isClientAbort( ex ) )
        {
            debug(ex);
        }
        else
        {
            error( (Object)ex );
        }
    }

    @Override
    public void error( String method, Throwable ex )
    {
        if( ex != null && isClientAbort( ex ) )
        {
            debug(method, ex);
        }
        else
        {
            error( method, (Object)ex );
        }
    }

    @Override
    public void error( String method, Object msg )
    {
        log( LogLevel.ERROR, method, msg );
    }

    @Override
    public void fatal( Object msg )
    {
        log( LogLevel.FATAL, null, msg );
    }

    @Override
    public void info( Object msg )
    {
        log( LogLevel.INFO, null, msg );
    }

    @Override
    public void info( String method, Object msg )
    {
        log( LogLevel.INFO, method, msg );
    }

    @Override
    public void warn( Object msg )
    {
        log( LogLevel.WARN, null, msg );
    }

    @Override
    public void warn( String method, Object msg )
    {
        log( LogLevel.WARN, method, msg );
    }

    /**
     * Log one log message with the actual implementation of this logger.
     * 
     * @param level the log level of the log message
     * @param method the name of a method or null
     * @param content the message object
     */
    protected abstract void log( LogLevel level, String method, Object content );

    @Override
    public void setLogLevel( int logLevel )
    {
        // Only -1 through 4 are accepted. PARANOID equals DEBUG, so nothing is more verbose than
        // debug.
        if( logLevel < Logger.NONE || logLevel > Logger.PARANOID )
        {
            throw new IllegalArgumentException( String.valueOf( logLevel ) );
        }
        this.logLevel = logLevel;
    }

    @Override
    public int getLogLevel()
    {
        return logLevel;
    }

    @Override
    public boolean isDebug()
    {
        return logLevel >= Logger.DEBUG;
    }

    @Override
    public boolean isInfo()
    {
        return logLevel >= Logger.INFO;
    }

    @Override
    public boolean isWarning()
    {
        return logLevel >= Logger.WARN;
    }

    @Override
    public boolean isError()
    {
        return logLevel >= Logger.ERROR;
    }

    /**
     * Add a filter for the log messages.
     * 
     * @param filter the filter to vote whether a log message should be logged
     */
    public synchronized void addFilter( @Nonnull BiPredicate<LogLevel, Object> filter )
    {
        if( filters == null )
        {
            filters = new BiPredicate[]{Objects.requireNonNull( filter )};
        }
        else
        {
            int len = filters.length;
            filters = Arrays.copyOf( filters, len + 1 );
            filters[len] = Objects.requireNonNull( filter );
        }
    }

    /**
     * Check if the {@link Throwable} indicates a client abort, if the {@link Throwable} is a IOException with a cause
     * TimeoutException or other abort exceptions of transports.
     * 
     * @param ex the {@link Throwable}
     * @return true if client abort
     */
    public static boolean isClientAbort( @Nonnull Throwable ex )
    {
        Class<?> clazz = ex.getClass();
        // Matching is by exact class name, so the container classes need not be on the class path,
        // and subclasses of the listed types are not recognised.
        switch( clazz.getName() )
        {
            // Tomcat client abort
            case "org.apache.catalina.connector.ClientAbortException" :
            case "org.eclipse.jetty.server.internal.HttpConnection$HttpEofException" :
            case "java.nio.channels.ClosedChannelException" :
            case "org.eclipse.jetty.io.EofException" :
            case "org.eclipse.jetty.websocket.core.exception.WebSocketWriteTimeoutException" :
            case "org.eclipse.jetty.http.BadMessageException" :
                return true;
            // Only the exact class RuntimeException is unwrapped. The check recurses on each
            // cause, so an abort wrapped in several plain RuntimeExceptions is still found.
            case "java.lang.RuntimeException" :
            {
                // check the wrapped cause
                Throwable cause = ex.getCause();
                return cause != null && isClientAbort( cause );
            }
            default :
                // Only a plain IOException whose direct cause is exactly TimeoutException counts;
                // subclasses of either do not.
                if( clazz == IOException.class )
                {
                    // IOException caused by a timeout
                    Throwable cause = ex.getCause();
                    if( cause != null && cause.getClass() == TimeoutException.class )
                    {
                        return true;
                    }
                }
        }
        return false;
    }
}
