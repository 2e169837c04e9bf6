package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Implementation for {@link LoggingEngine} which depends on {@link LogManager}. This means the method to change the
 * {@link LogLevel} can be
 * ignored by user settings.
 */
class DefaultLogger extends StaticLogger
{

    /**
     * Null until the asynchronous setup below has run.
     */
    static ConfigValue<Boolean> engineEnabled;

    static ConfigValue<LogLevelsDefaults> levelsConfig;

    /**
     * initial the logging is in major parts done asynchronous
     */
    static
    {
        // Runs on the common pool so class loading does not wait for the configuration. Loggers
        // created before then keep their level unchanged.
        ForkJoinPool.commonPool().execute( () -> {
            engineEnabled = new ConfigValue<Boolean>( ConfigKey.LOG_ENGINE )
            {
                @Override
                protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
                {
                    super.setValue( strValue );
                    // Assigned here as well, so the field is set as soon as a value arrives, even
                    // if that happens before the constructor returns.
                    engineEnabled = this;
                    refreshAll();
                }
            };
            levelsConfig = new ConfigValue<LogLevelsDefaults>( ConfigKey.LOG_LEVELS )
            {
                @Override
                protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
                {
                    super.setValue( strValue );
                    levelsConfig = this;
                    refreshAll();
                }
            };
        } );
    }

    /**
     * Constructs a new instance.
     * 
     * @param module name of the module that uses this {@link LoggingEngine}
     */
    DefaultLogger( @Nonnull String module )
    {
        super( module );

        applyLogLevel();
    }

    /**
     * Every logger returned by LogManager must be a DefaultLogger, or the cast fails.
     */
    static void refreshAll()
    {
        for( String name : LogManager.getCreatedLoggerNames() )
        {
            ( (DefaultLogger)LogManager.getLogger( name ) ).applyLogLevel();
        }
    }

    private void applyLogLevel()
    {
        // Skipped until both settings exist and levels are configured.
        if( engineEnabled == null || levelsConfig == null || levelsConfig.get() == null )
        {
            return;
        }
        // When the engine is disabled, -1 is set instead of the configured level.
        setLogLevel( engineEnabled.get().booleanValue() ? levelsConfig.get().get( getName() ).intValue() : -1 );
    }

}
