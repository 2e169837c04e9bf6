/*
 * Stand-in for the current weather API of OpenWeatherMap, which the weather job of 015_openweathermap calls and which
 * is not part of this tree.
 */
package com.inet.taskplanner.openweathermap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * The weather service on the loopback address: answers
 * /data/2.5/weather?q=&lt;city&gt;&amp;appid=KEY&amp;units=metric with the weather of Berlin or Paris, 401 for
 * another API key and 404 for another city. For a run of the server: java ... WeatherServiceStandIn &lt;port&gt;,
 * and the job's property "serviceurl" http://127.0.0.1:&lt;port&gt;.
 */
public class WeatherServiceStandIn
{

    private static final Map<String, String> WEATHER = Map.of( "Berlin", "{\"coord\":{\"lon\":13.41,\"lat\":52.52},\"weather\":[{\"id\":800,\"main\":\"Clear\",\"description\":\"clear sky\",\"icon\":\"01d\"}],\"main\":{\"temp\":21.5,\"pressure\":1012,\"humidity\":40},\"name\":\"Berlin\",\"cod\":200}",
                                                                "Paris", "{\"weather\":[{\"id\":500,\"main\":\"Rain\",\"description\":\"light rain\",\"icon\":\"10d\"}],\"main\":{\"temp\":14,\"humidity\":87},\"name\":\"Paris\",\"cod\":200}" );

    /**
     * Starts the stand-in.
     *
     * @param port the port, 0 for any free one
     * @return the running server
     * @throws IOException if the port is not free
     */
    public static HttpServer start( int port ) throws IOException
    {
        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/data/2.5/weather", exchange -> {
            Map<String, String> query = new HashMap<>();
            for( String param : exchange.getRequestURI().getRawQuery().split( "&" ) )
            {
                String[] pair = param.split( "=", 2 );
                query.put( pair[0], URLDecoder.decode( pair[1], StandardCharsets.UTF_8 ) );
            }
            // The city must match "Berlin" or "Paris" exactly, case included, unlike
            // OpenWeatherMap, which ignores case.
            String answer = WEATHER.get( query.get( "q" ) );
            // Missing or other units give 400 here, unlike OpenWeatherMap, which answers 200 in
            // kelvin or Fahrenheit.
            int status = !"KEY".equals( query.get( "appid" ) ) ? 401 : answer == null ? 404 : "metric".equals( query.get( "units" ) ) ? 200 : 400;
            // Error bodies hold only "cod"; OpenWeatherMap's also carry a "message".
            byte[] body = ( status == 200 ? answer : "{\"cod\":" + status + "}" ).getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( status, body.length );
            exchange.getResponseBody().write( body );
            exchange.close();
        } );
        server.start();
        return server;
    }

    /**
     * Runs the stand-in until the process ends.
     *
     * @param args the port
     * @throws IOException if the port is not free
     */
    public static void main( String[] args ) throws IOException
    {
        start( Integer.parseInt( args[0] ) );
    }
}
