/*
 * Sets each logger's level from two configuration values that are created in the background when
 * the class initializes. Each value's setValue override stores its instance in a static field and
 * then calls refreshAll, which re-applies levels to every created logger. The constructor applies
 * the level at creation time. Until both values exist and the levels value is set,
 * applyConfiguredLevel leaves levels unchanged.
 */
package com.inet.logging;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;

import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Logger using configuration to set log level
 */
class ConfigLevelLogger extends StaticLogger {

    private static ConfigValue<Boolean> engineEnabled;

    private static ConfigValue<LogLevelsDefaults> levelsConfig;

    static {
        ForkJoinPool.commonPool().execute( () -> {
            // executed in background
            engineEnabled = new ConfigValue<>( ConfigKey.LOG_ENGINE )
            {

                @Override
                protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
                {
                    super.setValue( strValue );
                    // Stores this instance before refreshAll, so applyConfiguredLevel can read it
                    // even if setValue runs before the surrounding field assignment completes.
                    engineEnabled = this;
                    refreshAll();
                }
            };
            levelsConfig = new ConfigValue<>( ConfigKey.LOG_LEVELS )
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

    ConfigLevelLogger( @Nonnull String module )
    {
        super( module );
        applyConfiguredLevel();
    }

    static void refreshAll() {
        // The logger names come from LogManager, and each logger is cast to ConfigLevelLogger.
        for( String name : LogManager.getCreatedLoggerNames() )
        {
            Logger log = LogManager.getLogger( name );
            ((ConfigLevelLogger)log).applyConfiguredLevel();
        }
    }

    private void applyConfiguredLevel()
    {
        if( engineEnabled == null || levelsConfig == null || levelsConfig.get() == null )
        {
            return;
        }
        // A disabled engine gives level -1. Otherwise the level is looked up by this logger's
        // module name.
        int level = !engineEnabled.get() ? -1 : levelsConfig.get().get( getName() );
        setLogLevel( level );
    }
}
