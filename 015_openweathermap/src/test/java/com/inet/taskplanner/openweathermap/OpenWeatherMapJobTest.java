package com.inet.taskplanner.openweathermap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.job.JobFactory;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The weather job of the task planner (job P15) against a weather service stand-in on the loopback address, loaded
 * with the stand-in "taskplanner" by the plugin manager from the class path.
 */
class OpenWeatherMapJobTest {

    private static final Map<String, String> WEATHER = Map.of( "Berlin", "{\"coord\":{\"lon\":13.41,\"lat\":52.52},\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\",\"icon\":\"01d\"}],\"main\":{\"temp\":21.5,\"pressure\":1012,\"humidity\":40},\"name\":\"Berlin\",\"cod\":200}",
                                                                "Paris", "{\"weather\":[{\"id\":500,\"main\":\"Rain\",\"description\":\"light rain\",\"icon\":\"10d\"}],\"main\":{\"temp\":14,\"humidity\":87},\"name\":\"Paris\",\"cod\":200}" );

    @TempDir
    static Path                tmp;

    private static HttpServer  weatherService;

    private static String      serviceUrl;

    @BeforeAll
    static void loadPlugins() throws IOException {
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

        // answers the current weather of the city asked for, if the API key is "KEY"
        weatherService = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
        weatherService.createContext( "/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            for( String param : exchange.getRequestURI().getRawQuery().split( "&" ) ) {
                String[] pair = param.split( "=", 2 );
                query.put( pair[0], URLDecoder.decode( pair[1], StandardCharsets.UTF_8 ) );
            }
            String answer = WEATHER.get( query.get( "q" ) );
            int status = !"KEY".equals( query.get( "appid" ) ) ? 401 : answer == null ? 404 : "metric".equals( query.get( "units" ) ) ? 200 : 400;
            byte[] body = ( status == 200 ? answer : "{\"cod\":" + status + "}" ).getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( status, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        weatherService.start();
        serviceUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + weatherService.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        weatherService.stop( 0 );
        ServerPluginManager.getInstance().reset();
    }

    private static JobFactory getFactory() {
        return ServerPluginManager.getInstance().getSingleInstanceByName( JobFactory.class, "openweathermap", false );
    }

    @Test
    void weatherOfTwoCities() throws Exception {
        List<Map<String, String>> results = new ArrayList<>();
        for( String city : List.of( "Berlin", "Paris" ) ) {
            Map<String, String> properties = Map.of( "city", city, "apikey", "KEY", "serviceurl", serviceUrl );
            getFactory().validate( properties );
            results.addAll( getFactory().createInstanceFrom( properties ).run() );
        }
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
        IOException rejected = assertThrows( IOException.class, () -> getFactory().createInstanceFrom( wrongKey ).run() );
        assertEquals( TaskPlannerOpenWeatherMapServerPlugin.MSG.getMsg( "error.response", "Berlin", 401 ), rejected.getMessage() );
    }
}
