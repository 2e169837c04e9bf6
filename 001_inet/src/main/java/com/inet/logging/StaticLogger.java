package com.inet.logging;

import java.util.function.BiPredicate;

import javax.annotation.Nonnull;

/**
 * Implementation of {@link Logger}. This class allows to configure it without a file.
 */
public class StaticLogger extends AbstractStaticLogger {

    public StaticLogger( @Nonnull String module )
    {
        super( module );
    }

    @Override
    protected void log( LogLevel level, String prefix, Object message )
    {
        // Filters run before the level check; the first filter returning true drops the message.
        if( filters != null )
        {
            for( BiPredicate<LogLevel, Object> filter : filters )
            {
                if( filter.test( level, message ) )
                {
                    return;
                }
            }
        }
        if( level.getValue() > getLogLevel() )
        {
            return;
        }
        // With no message the prefix is passed as the message, so LogManager.log always receives
        // the text as message.
        if( message == null )
        {
            message = prefix;
            prefix = null;
        }
        LogManager.log( getName(), level, prefix, message );
    }

}
