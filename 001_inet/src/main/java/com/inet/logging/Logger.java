package com.inet.logging;

/**
 * A interface to use stand alone logging.
 *
 */
public interface Logger
{
    /**
     * paranoid, same as debug
     * 
     * @see #DEBUG
     */
    int PARANOID = 4;

    /**
     * debug level
     */
    int DEBUG = 4;

    /**
     * information level
     */
    int INFO = 3;

    /**
     * warn level
     */
    int WARN = 2;

    /**
     * error level
     */
    int ERROR = 1;

    /**
     * fatal level
     */
    int FATAL = 0;

    /**
     * no logging threshold
     */
    int NONE = -1;

    /**
     * Write status messages to the logfile
     * 
     * @param msg The message
     */
    void status( Object msg );

    /**
     * Write status messages to the logfile
     * 
     * @param method The method
     * @param msg The message
     */
    void status( String method, Object msg );

    /**
     * Writes only messages from DEBUG onwards
     * 
     * @param msg The message
     */
    void debug( Object msg );

    /**
     * Writes only messages from DEBUG onwards
     * 
     * @param method The method
     * @param msg The message
     */
    void debug( String method, Object msg );

    /**
     * Writes only messages from ERROR onwards
     * 
     * @param msg The message
     */
    void error( Object msg );

    /**
     * Writes only messages from ERROR onwards
     * 
     * @param ex The throwable
     */
    default void error( Throwable ex )
    {
        // The cast selects the error(Object) overload; without it this call would resolve to
        // itself and recurse endlessly. A null throwable is passed on as a null message.
        // AbstractStaticLogger overrides this method to log client aborts at debug level instead.
        error( (Object)ex );
    }

    /**
     * Writes only messages from ERROR onwards
     * 
     * @param method The method
     * @param msg The message
     */
    void error( String method, Object msg );

    /**
     * Writes only messages from ERROR onwards
     * 
     * @param method The method
     * @param ex The throwable
     */
    default void error( String method, Throwable ex )
    {
        // As above for the variant with a method name: the cast selects error(String, Object) and
        // prevents endless recursion. AbstractStaticLogger overrides this method too, with the
        // same client abort handling.
        error( method, (Object)ex );
    }

    /**
     * Writes only messages from FATAL onwards
     * 
     * @param msg The message
     */
    void fatal( Object msg );

    /**
     * Writes only messages from INFO onwards
     * 
     * @param msg The message
     */
    void info( Object msg );

    /**
     * Writes only messages from INFO onwards
     * 
     * @param method The method
     * @param msg The message
     */
    void info( String method, Object msg );

    /**
     * Writes only messages from WARN onwards
     * 
     * @param msg The message
     */
    void warn( Object msg );

    /**
     * Writes only messages from WARN onwards
     * 
     * @param method The method
     * @param msg The message
     */
    void warn( String method, Object msg );

    /**
     * will be used to set an internal logging variable
     * 
     * @param logLevel Make sure to use the logLevel-fields
     */
    void setLogLevel( int logLevel );

    /**
     * Get the current log level
     * 
     * @return the log level
     */
    int getLogLevel();

    /**
     * Checks whether the log level is debug
     *
     * @return true if the log level is debug
     */
    boolean isDebug();

    /**
     * Checks whether the log level is info
     *
     * @return true if the log level is info
     */
    boolean isInfo();

    /**
     * Checks whether the log level is warn
     *
     * @return true if the log level is warn
     */
    boolean isWarning();

    /**
     * Checks whether the log level is error
     *
     * @return true if the log level is error
     */
    boolean isError();

}
