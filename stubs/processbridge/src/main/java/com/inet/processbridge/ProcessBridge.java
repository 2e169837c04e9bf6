/*
 * Stand-in for the process bridge host (plugin "processbridge"), which is not part of this tree: its JSON-RPC 2.0
 * server.
 */
package com.inet.processbridge;

import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.processbridge.api.ProcessBridgeApi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads JSON-RPC 2.0 requests, one per line, calls the public static method "SimpleClassName.method" of a class of the
 * APIs with the positional "params" and writes the answer as one line.
 */
class ProcessBridge implements Runnable
{
    @Nonnull
    private final InputStream            in;

    @Nonnull
    private final OutputStream           out;

    @Nonnull
    private final List<ProcessBridgeApi> apis;

    @Nonnull
    private final Json                   json = new Json();

    /**
     * Creates the bridge.
     *
     * @param in the requests
     * @param out the answers
     * @param apis the APIs that are called
     */
    ProcessBridge( @Nonnull InputStream in, @Nonnull OutputStream out, @Nonnull List<ProcessBridgeApi> apis )
    {
        this.in = in;
        this.out = out;
        this.apis = apis;
    }

    /**
     * Answers the requests until the input ends.
     */
    @Override
    public void run()
    {
        try( BufferedReader reader = new BufferedReader( new InputStreamReader( in, StandardCharsets.UTF_8 ) ) )
        {
            String line;
            while( (line = reader.readLine()) != null )
            {
                if( !line.isBlank() )
                {
                    handle( line );
                }
            }
        }
        catch( IOException e )
        {
            LogManager.getLogger( "processbridge" ).error( e );
        }
    }

    /**
     * Answers one request.
     *
     * @param line the request
     */
    private void handle( @Nonnull String line )
    {
        Map<?, ?> request;
        try
        {
            request = json.fromJson( line, HashMap.class );
        }
        catch( RuntimeException e )
        {
            answer( null, "error", error( -32700, "Parse error: " + e.getMessage() ) );
            return;
        }
        Object id = request.get( "id" );
        String name = String.valueOf( request.get( "method" ) );
        List<?> params = request.get( "params" ) instanceof List ? (List<?>)request.get( "params" ) : List.of();
        for( ProcessBridgeApi api : apis )
        {
            Method method = findMethod( api, name, params.size() );
            if( method != null )
            {
                if( api.isAsynchronous() )
                {
                    new Thread( () -> call( id, method, params ), name ).start();
                }
                else
                {
                    call( id, method, params );
                }
                return;
            }
        }
        answer( id, "error", error( -32601, "Method not found: " + name ) );
    }

    /**
     * Finds the public static method of an API.
     *
     * @param api the API
     * @param name the name "SimpleClassName.method"
     * @param paramCount the count of parameters
     * @return the method or null
     */
    @Nullable
    private static Method findMethod( @Nonnull ProcessBridgeApi api, @Nonnull String name, int paramCount )
    {
        int dot = name.lastIndexOf( '.' );
        for( Class<?> clazz : api.getClasses() )
        {
            if( clazz.getSimpleName().equals( name.substring( 0, Math.max( dot, 0 ) ) ) )
            {
                for( Method method : clazz.getMethods() )
                {
                    if( Modifier.isStatic( method.getModifiers() ) && method.getName().equals( name.substring( dot + 1 ) ) && method.getParameterCount() == paramCount )
                    {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Calls a method and answers with its result or its failure.
     *
     * @param id the id of the request
     * @param method the method
     * @param params the parameters as read from JSON
     */
    private void call( @Nullable Object id, @Nonnull Method method, @Nonnull List<?> params )
    {
        Object[] args = new Object[params.size()];
        Type[] types = method.getGenericParameterTypes();
        try
        {
            for( int i = 0; i < args.length; i++ )
            {
                Object param = params.get( i );
                args[i] = param == null ? null : json.fromJson( json.toJson( param ), types[i] );
            }
        }
        catch( RuntimeException e )
        {
            answer( id, "error", error( -32602, "Invalid params: " + e.getMessage() ) );
            return;
        }
        try
        {
            Object result = method.invoke( null, args );
            answer( id, "result", result == null ? "null" : json.toJson( result ) );
        }
        catch( InvocationTargetException e )
        {
            answer( id, "error", error( -32000, e.getCause().toString() ) );
        }
        catch( IllegalAccessException | IllegalArgumentException e )
        {
            answer( id, "error", error( -32602, "Invalid params: " + e.getMessage() ) );
        }
    }

    /**
     * Creates the JSON of an error.
     *
     * @param code the JSON-RPC error code
     * @param message the message
     * @return the JSON
     */
    @Nonnull
    private String error( int code, @Nonnull String message )
    {
        return "{\"code\":" + code + ",\"message\":" + json.toJson( message ) + "}";
    }

    /**
     * Writes an answer as one line.
     *
     * @param id the id of the request
     * @param member "result" or "error"
     * @param value the JSON of the result or the error
     */
    private synchronized void answer( @Nullable Object id, @Nonnull String member, @Nonnull String value )
    {
        String answer = "{\"jsonrpc\":\"2.0\",\"" + member + "\":" + value + ",\"id\":" + (id == null ? "null" : json.toJson( id )) + "}\n";
        try
        {
            out.write( answer.getBytes( StandardCharsets.UTF_8 ) );
            out.flush();
        }
        catch( IOException e )
        {
            LogManager.getLogger( "processbridge" ).error( e );
        }
    }
}
