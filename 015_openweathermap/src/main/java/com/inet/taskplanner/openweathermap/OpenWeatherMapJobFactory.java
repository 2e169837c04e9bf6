/*
 * Builds the "openweathermap" task-planner job from a property map. validate refuses a map that
 * lacks a city or an API key. createInstanceFrom builds the request address once and returns a
 * job. Each run of that job sends one GET, reads the JSON answer into the private CurrentWeather,
 * Condition and Main classes, and returns a single result row. The "serviceurl" property replaces
 * the default host, which lets the test point the job at a local HTTP server.
 */
package com.inet.taskplanner.openweathermap;

import static com.inet.taskplanner.openweathermap.TaskPlannerOpenWeatherMapServerPlugin.MSG;

import com.inet.annotations.JsonData;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The job "openweathermap": fetches the current weather of a city from the current weather API of OpenWeatherMap
 * with the API key of the user. Its result has the values city, description, temperature (in degrees Celsius) and
 * humidity (in percent).
 */
public class OpenWeatherMapJobFactory implements JobFactory
{
    /**
     * The name of the job.
     */
    public static final String EXTENSION_NAME       = "openweathermap";

    /**
     * Property: the city of which the weather is fetched, e.g. "Berlin" or "Berlin,de".
     */
    public static final String PROPERTY_CITY        = "city";

    /**
     * Property: the API key of the user at OpenWeatherMap.
     */
    public static final String PROPERTY_APIKEY      = "apikey";

    /**
     * Property: the address of the weather service, by default {@link #DEFAULT_SERVICE_URL}.
     */
    public static final String PROPERTY_SERVICE_URL = "serviceurl";

    /**
     * The address of OpenWeatherMap.
     */
    public static final String DEFAULT_SERVICE_URL  = "https://api.openweathermap.org";

    /**
     * The answer of the current weather API, only the values the job uses.
     */
    @JsonData
    private static class CurrentWeather
    {
        private String          name;

        /**
         * The job reads only the first condition, so an answer with an empty list makes run fail
         * with IndexOutOfBoundsException.
         */
        private List<Condition> weather;

        private Main            main;
    }

    /**
     * A weather condition of the answer.
     */
    @JsonData
    private static class Condition
    {
        private String description;
    }

    /**
     * The main values of the answer.
     */
    @JsonData
    private static class Main
    {
        /**
         * Degrees Celsius, because the request asks for units=metric.
         */
        private double temp;

        private int    humidity;
    }

    @Override
    public String getExtensionName()
    {
        return EXTENSION_NAME;
    }

    @Override
    public void validate( @Nonnull Map<String, String> properties )
    {
        // StringFunctions.isEmpty refuses both a missing key and an empty value; the test checks a
        // map without a city and one with apikey set to "".
        if( StringFunctions.isEmpty( properties.get( PROPERTY_CITY ) ) )
        {
            throw new IllegalArgumentException( MSG.getMsg( "error.city" ) );
        }
        if( StringFunctions.isEmpty( properties.get( PROPERTY_APIKEY ) ) )
        {
            throw new IllegalArgumentException( MSG.getMsg( "error.apikey" ) );
        }
    }

    @Override
    public Job createInstanceFrom( @Nonnull Map<String, String> properties )
    {
        // Nothing is checked here, so validate must pass first: a null city or key makes
        // URLEncoder.encode throw NullPointerException.
        String city = properties.get( PROPERTY_CITY );
        String apiKey = properties.get( PROPERTY_APIKEY );
        String serviceUrl = properties.get( PROPERTY_SERVICE_URL );
        // Example: city "Berlin,de" and key "KEY" without serviceurl give the default host plus
        // /data/2.5/weather?q=Berlin%2Cde&appid=KEY&units=metric. The address is built once and
        // reused by every run.
        String url = ( StringFunctions.isEmpty( serviceUrl ) ? DEFAULT_SERVICE_URL : serviceUrl ) + "/data/2.5/weather?q="
            + URLEncoder.encode( city, StandardCharsets.UTF_8 ) + "&appid=" + URLEncoder.encode( apiKey, StandardCharsets.UTF_8 ) + "&units=metric";
        // The lambda is the Job; each run opens a new connection and may throw IOException to its
        // caller.
        return () -> {
            HttpURLConnection connection = (HttpURLConnection)URI.create( url ).toURL().openConnection();
            // getResponseCode sends the request. Any status but 200, such as 401 for a refused
            // key, ends the run with an IOException whose message holds the city and the status.
            int status = connection.getResponseCode();
            if( status != HttpURLConnection.HTTP_OK )
            {
                throw new IOException( MSG.getMsg( "error.response", city, status ) );
            }
            CurrentWeather weather;
            try( Reader reader = new InputStreamReader( connection.getInputStream(), StandardCharsets.UTF_8 ) )
            {
                weather = new Json().fromJson( reader, CurrentWeather.class, new HashMap<Object, Map<String, String>>() );
            }
            // LinkedHashMap keeps the keys in the order city, description, temperature, humidity.
            Map<String, String> result = new LinkedHashMap<>();
            result.put( "city", weather.name );
            result.put( "description", weather.weather.get( 0 ).description );
            // String.valueOf on the double gives "21.5" for 21.5 and "14.0" for 14, the forms the
            // test expects.
            result.put( "temperature", String.valueOf( weather.main.temp ) );
            result.put( "humidity", String.valueOf( weather.main.humidity ) );
            // Always exactly one row, in an immutable list.
            return Collections.singletonList( result );
        };
    }
}
