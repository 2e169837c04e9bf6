package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.annotation.Nullable;

/**
 * This class allows to implement Inet logging for third party components using the Java logging. This helper Handler just forwards all
 * log request to the Inet logging. Create the handler with <code>JavaLogHandler handler = new JavaLogHandler( javaLoggerName,
 * inetLogger )</code>.
 *
 */
public class JavaLogHandler extends Handler
{

    /**
     * Every handler created stays here, so a change of the configured log levels can reapply the
     * level to all of them.
     */
    private static final Set<JavaLogHandler> handlers = ConcurrentHashMap.newKeySet();

    private static final ConfigValue<LogLevelsDefaults> logLevels = new ConfigValue<>( ConfigKey.LOG_LEVELS )
    {
        @Override
        protected void setValue( @Nullable String value ) throws IllegalArgumentException
        {
            // After the configured levels change, every handler recomputes its Java logger level
            // from its Inet logger.
            super.setValue( value );
            for( JavaLogHandler handler : handlers )
            {
                handler.applyLogLevel();
            }
        }
    };

    private final java.util.logging.Logger javaLogger;

    private final Logger inetLogger;

    /**
     * Add a new Java logger to the active Java logging framework an link it to the provided Inet logging.
     *
     * @param javaLoggerName the Java logger name or null for the Root logger
     * @param inetLogger the target Inet logging
     * @see #JavaLogHandler(String, Logger, boolean)
     */
    public JavaLogHandler( String javaLoggerName, Logger inetLogger )
    {
        this( javaLoggerName, inetLogger, true );
    }

    /**
     * Add a new Java logger to the active Java logging framework an link it to the provided Inet logging.
     *
     * @param javaLoggerName the Java logger name or null for the Root logger
     * @param inetLogger the target Inet logging
     * @param fromConfig true if the level should follow the log level of the Inet logger
     */
    public JavaLogHandler( String javaLoggerName, Logger inetLogger, boolean fromConfig )
    {
        this.javaLogger = java.util.logging.Logger.getLogger( javaLoggerName );
        this.inetLogger = inetLogger;
        javaLogger.addHandler( this );
        // With fromConfig false, records are not passed to parent handlers and applyLogLevel lets
        // everything through. With true, the Java level follows the Inet logger.
        javaLogger.setUseParentHandlers( fromConfig );
        handlers.add( this );
        applyLogLevel();
    }

    /**
     * Set the actual log level depending whether we using the log levels from config or not.
     */
    private void applyLogLevel()
    {
        // The use-parent-handlers flag doubles as the stored fromConfig setting.
        if( !javaLogger.getUseParentHandlers() )
        {
            javaLogger.setLevel( Level.ALL );
            return;
        }

        Level useLevel;
        // Logger.DEBUG equals Logger.PARANOID, so both map to Level.ALL. FATAL, NONE and any other
        // value switch Java logging off.
        switch( inetLogger.getLogLevel() )
        {
            case Logger.FATAL :
                useLevel = Level.OFF;
                break;
            case Logger.ERROR :
                useLevel = Level.SEVERE;
                break;
            case Logger.WARN :
                useLevel = Level.WARNING;
                break;
            case Logger.INFO :
                useLevel = Level.INFO;
                break;
            case Logger.PARANOID :
                useLevel = Level.ALL;
                break;

            default :
                useLevel = Level.OFF;
        }
        javaLogger.setLevel( useLevel );
    }

    /**
     * {@inheritDoc}
     *
     * @see java.util.logging.Handler#publish(java.util.logging.LogRecord)
     */
    @Override
    public void publish( LogRecord record )
    {
        Level level = record.getLevel();
        // getMessage is the raw message without parameter substitution. The message and the
        // throwable are forwarded as two separate entries, each skipped when null.
        forward( level, record.getMessage() );
        forward( level, record.getThrown() );
    }

    /**
     * Forward the log request to the Inet logging.
     *
     * @param level of the log request or null
     * @param message of the log request or null
     */
    private void forward( Level level, Object message )
    {
        if( level == null || message == null )
        {
            return;
        }
        int jv = level.intValue();
        // Maps by Java level value: SEVERE and above to error, WARNING to warn, INFO to info, and
        // everything finer, such as CONFIG and FINE, to debug.
        if( jv >= Level.SEVERE.intValue() )
        {
            inetLogger.error( message );
        }
        else if( jv >= Level.WARNING.intValue() )
        {
            inetLogger.warn( message );
        }
        else if( jv >= Level.INFO.intValue() )
        {
            inetLogger.info( message );
        }
        else
        {
            inetLogger.debug( message );
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see java.util.logging.Handler#flush()
     */
    @Override
    public void flush()
    {
        // empty
    }

    /**
     * {@inheritDoc}
     *
     * @see java.util.logging.Handler#close()
     */
    @Override
    public void close()
    {
        // empty
    }
}
