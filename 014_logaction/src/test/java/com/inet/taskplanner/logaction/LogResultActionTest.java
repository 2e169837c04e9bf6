/*
 * Runs the "log" result action inside a plugin manager that has the task planner and the log
 * action plugins loaded from the class path. The test registers a logging preparer that collects
 * every message of the "Task Planner" module. It looks up the factory by its extension name,
 * validates and runs it on two result maps, and then compares the collected messages with those
 * maps in order.
 */
package com.inet.taskplanner.logaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.logging.LogManager;
import com.inet.logging.LoggingAppender;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.taskplanner.server.api.action.ResultActionFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The result action "log" of the task planner, loaded with the stand-in "taskplanner" by the plugin manager
 * from the class path.
 */
class LogResultActionTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    static void loadPlugins() throws Exception {
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        // without <systemRoot>/.systemPrefs the system preferences would fall back to the folder of the JDK
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( tmp.toString() );
        spm.addExtractedPlugin( "com.inet.taskplanner.server.TaskPlannerServerPlugin" );
        spm.addExtractedPlugin( TaskPlannerLogActionServerPlugin.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() ) {
            Thread.sleep( 10 );
        }
    }

    @Test
    void eachResultWrittenToTheTaskPlannerLog() throws Exception {
        // Two result maps with different values, so a result that is dropped, doubled or out of
        // order shows up in the comparison.
        List<Map<String, String>> results = List.of( Map.of( "city", "Berlin", "temperature", "21.5" ), Map.of( "city", "Paris", "temperature", "14.0" ) );
        List<Object> logged = new ArrayList<>();
        // Only events of the "Task Planner" module are kept, so messages from other modules during
        // the run do not affect the result.
        LoggingAppender appender = event -> {
            if( "Task Planner".equals( event.getModule() ) ) {
                logged.add( event.getMessage() );
            }
        };
        // The preparer is added before the action runs and removed in finally, so it does not
        // collect messages after this test, even if the action throws.
        LogManager.addLoggingPreparer( appender );
        try {
            // The factory is found by the name "log", which its getExtensionName returns.
            ResultActionFactory factory = ServerPluginManager.getInstance().getSingleInstanceByName( ResultActionFactory.class, "log", false );
            // Empty properties must pass validation, since the action has none.
            factory.validate( Map.of() );
            factory.createInstanceFrom( Map.of() ).handle( results );
        } finally {
            LogManager.removeLoggingPreparer( appender );
        }
        // The logged messages must be the same maps, in the same order as the results; the
        // comparison relies on map equality, so each message must equal its map.
        assertEquals( List.of( results.get( 0 ), results.get( 1 ) ), logged );
    }
}
