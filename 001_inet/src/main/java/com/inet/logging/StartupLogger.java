package com.inet.logging;

/**
 * Logger that writes to the error stream. It should be used only if the logging engine is not started.
 */
public class StartupLogger extends AbstractStaticLogger {
    
    public StartupLogger() {
        super( "Config" );
    }
    
    @Override
    protected void log( LogLevel level, String prefix, Object message )
    {
        // Throwables are printed whatever the level; other messages only at level values 0 and 1.
        if( message instanceof Throwable )
        {
            ((Throwable)message).printStackTrace( System.err );
        }
        else
        {
            if( level.getValue() <= 1 ) {
                System.err.println( message );
            }
        }
    }

}
