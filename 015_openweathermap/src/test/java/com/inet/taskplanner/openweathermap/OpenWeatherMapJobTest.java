/*
 * Starts the plugin manager once for the class, with the task-planner plugin and this plugin,
 * inside a JUnit temporary folder. It then starts a local HTTP server on a free port and runs jobs
 * against it. Preferences and application data are redirected into that folder before the plugins
 * start. The tests fetch the factory by its name through the plugin manager, so they also prove
 * that it is registered as "openweathermap".
 */
package com.inet.taskplanner.openweathermap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.taskplanner.server.api.job.JobFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The weather job of the task planner against the weather service stand-in on the loopback address, loaded
 * with the stand-in "taskplanner" by the plugin manager from the class path.
 */
class OpenWeatherMapJobTest {

    @TempDir
    static Path                tmp;

    private static HttpServer  weatherService;

    private static String      serviceUrl;

    @BeforeAll
    static void loadPlugins() throws Exception {
        // These properties must be set before spm.init, so that the plugins' preferences and data
        // land in the temporary folder.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        // without <systemRoot>/.systemPrefs the system preferences would fall back to the folder of the JDK
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir( tmp.toString() );
        spm.addExtractedPlugin( "com.inet.taskplanner.server.TaskPlannerServerPlugin" );
        spm.addExtractedPlugin( TaskPlannerOpenWeatherMapServerPlugin.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() ) {
            Thread.sleep( 10 );
        }

        // Port 0 lets the system choose a free port, which is read back from the server's address.
        weatherService = WeatherServiceStandIn.start( 0 );
        // The loopback address and the chosen port, handed to each job as "serviceurl".
        serviceUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + weatherService.getAddress().getPort();
    }

    @AfterAll
    static void stopWeatherService() {
        // stop(0) closes the server without waiting for open exchanges.
        weatherService.stop( 0 );
    }

    private static JobFactory getFactory() {
        return ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, "openweathermap", false );
    }

    @Test
    void weatherOfTwoCities() throws Exception {
        List<Map<String, String>> results = new ArrayList<>();
        // Each city is validated and run by its own job, and the rows are collected in the order
        // Berlin, Paris.
        for( String city : List.of( "Berlin", "Paris" ) ) {
            Map<String, String> properties = Map.of( "city", city, "apikey", "KEY", "serviceurl", serviceUrl );
            getFactory().validate( properties );
            results.addAll( getFactory().createInstanceFrom( properties ).run() );
        }
        // List equality checks the order of the rows, while Map equality ignores the order of the
        // keys; "14.0" reflects how the job formats a double.
        assertEquals( List.of( Map.of( "city", "Berlin", "description", "clear sky", "temperature", "21.5", "humidity", "40" ),
                               Map.of( "city", "Paris", "description", "light rain", "temperature", "14.0", "humidity", "87" ) ), results );
    }

    @Test
    void missingCityOrKeyAndRejectedKeyAreRefused() {
        IllegalArgumentException noCity = assertThrows( IllegalArgumentException.class, () -> getFactory().validate( Map.of( "apikey", "KEY" ) ) );
        assertEquals( TaskPlannerOpenWeatherMapServerPlugin.MSG.getMsg( "error.city" ), noCity.getMessage() );
        IllegalArgumentException noKey = assertThrows( IllegalArgumentException.class, () -> getFactory().validate( Map.of( "city", "Berlin", "apikey", "" ) ) );
        assertEquals( TaskPlannerOpenWeatherMapServerPlugin.MSG.getMsg( "error.apikey" ), noKey.getMessage() );

        Map<String, String> wrongKey = Map.of( "city", "Berlin", "apikey", "OTHER", "serviceurl", serviceUrl );
        // createInstanceFrom accepts the key "OTHER". The refusal appears only when the job runs,
        // as an IOException for status 401 from the server.
        IOException rejected = assertThrows( IOException.class, () -> getFactory().createInstanceFrom( wrongKey ).run() );
        assertEquals( TaskPlannerOpenWeatherMapServerPlugin.MSG.getMsg( "error.response", "Berlin", 401 ), rejected.getMessage() );
    }
}
