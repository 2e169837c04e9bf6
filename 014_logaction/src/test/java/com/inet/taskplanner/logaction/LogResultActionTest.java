package com.inet.taskplanner.logaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.logging.LogManager;
import com.inet.logging.LoggingAppender;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result action "log" of the task planner (job P14), loaded with the stand-in "taskplanner" by the plugin manager
 * from the class path.
 */
class LogResultActionTest {

    @BeforeAll
    static void loadPlugins( @TempDir Path dir ) {
        System.setProperty( "AppDataPath", dir.resolve( "data" ).toString() );
        System.setProperty( "java.util.prefs.userRoot", dir.resolve( "prefs" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( dir.toString() );
        spm.addExtractedPlugin( "com.inet.taskplanner.server.TaskPlannerServerPlugin" );
        spm.addExtractedPlugin( TaskPlannerLogActionServerPlugin.class.getName() );
        spm.init();
    }

    @Test
    void eachResultWrittenToTheTaskPlannerLog() throws Exception {
        List<Map<String, String>> results = List.of( Map.of( "city", "Berlin", "temperature", "21.5" ), Map.of( "city", "Paris", "temperature", "14.0" ) );
        List<Object> logged = new ArrayList<>();
        LoggingAppender appender = event -> {
            if( "Task Planner".equals( event.getModule() ) ) {
                logged.add( event.getMessage() );
            }
        };
        LogManager.addLoggingPreparer( appender );
        try {
            ResultActionFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, "log", false );
            factory.validate( Map.of() );
            factory.createInstanceFrom( Map.of() ).handle( results );
        } finally {
            LogManager.removeLoggingPreparer( appender );
        }
        assertEquals( List.of( results.get( 0 ), results.get( 1 ) ), logged );
    }
}
