/*
 * Hands the base endpoint a view of the server endpoint configuration whose path has its first
 * seven characters removed. onOpen wraps the incoming config in an anonymous ServerEndpointConfig
 * that forwards every getter to the original object, so only getPath differs. The casts require
 * the config given to onOpen to be a ServerEndpointConfig.
 */
package com.inet.http.websocket;

import jakarta.websocket.Decoder;
import jakarta.websocket.Encoder;
import jakarta.websocket.EndpointConfig;
import jakarta.websocket.Extension;
import jakarta.websocket.Session;
import jakarta.websocket.server.ServerEndpointConfig;

import java.util.List;
import java.util.Map;

/**
 * Endpoint that passes a wrapped configuration with a shortened path to the base endpoint.
 */
public class ConfigAdapterEndpoint extends WebSocketEndpoint
{

    /**
     * {@inheritDoc}
     */
    @Override
    public void onOpen( Session session, final EndpointConfig config )
    {
        // The wrapper is built on each open and reads the original config lazily, so it reflects
        // that config's current values.
        super.onOpen( session, new ServerEndpointConfig()
        {

            @Override
            public Map<String, Object> getUserProperties()
            {
                // Returns the original map itself, so properties the base endpoint stores are
                // visible through the original config too.
                return config.getUserProperties();
            }

            @Override
            public List<Class<? extends Encoder>> getEncoders()
            {
                return config.getEncoders();
            }

            @Override
            public List<Class<? extends Decoder>> getDecoders()
            {
                return config.getDecoders();
            }

            @Override
            public List<String> getSubprotocols()
            {
                return ((ServerEndpointConfig)config).getSubprotocols();
            }

            // For example "/abcdef/chat" becomes "/chat"; a path shorter than seven characters
            // makes substring throw StringIndexOutOfBoundsException.
            @Override
            public String getPath()
            {
                // strip the 7 character path prefix
                return ((ServerEndpointConfig)config).getPath().substring( 7 );
            }

            @Override
            public List<Extension> getExtensions()
            {
                return ((ServerEndpointConfig)config).getExtensions();
            }

            @Override
            public Class<?> getEndpointClass()
            {
                return ((ServerEndpointConfig)config).getEndpointClass();
            }

            @Override
            public ServerEndpointConfig.Configurator getConfigurator()
            {
                return ((ServerEndpointConfig)config).getConfigurator();
            }
        } );
    }
}
