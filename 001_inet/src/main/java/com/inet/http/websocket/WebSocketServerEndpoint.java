/*
 * Fixed configuration for the programmatic WebSocket endpoint. It serves the given path with
 * WebSocketEndpoint, declares no encoders, decoders, subprotocols or extensions, and uses
 * GetHttpSessionConfigurator for the handshake.
 */
package com.inet.http.websocket;

import jakarta.websocket.Decoder;
import jakarta.websocket.Encoder;
import jakarta.websocket.Extension;
import jakarta.websocket.server.ServerEndpointConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A {@link ServerEndpointConfig} implementation for the WebSocketServlet.
 *
 */
public class WebSocketServerEndpoint implements ServerEndpointConfig
{

    private String path;

    private ServerEndpointConfig.Configurator configurator;

    /**
     * Returned as is by getUserProperties, so every caller reads and writes this same mutable map.
     */
    private Map<String, Object> userProperties = new HashMap<>();

    /**
     * Creates a new WebSocketServerEndpoint with the given path.
     *
     * @param path the path of this WebSocketServerEndpoint
     */
    public WebSocketServerEndpoint( String path )
    {
        this.path = path;
        // Each endpoint gets its own configurator instance.
        this.configurator = new GetHttpSessionConfigurator();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Class<? extends Encoder>> getEncoders()
    {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Class<? extends Decoder>> getDecoders()
    {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getUserProperties()
    {
        return userProperties;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getEndpointClass()
    {
        return WebSocketEndpoint.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPath()
    {
        return path;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getSubprotocols()
    {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Extension> getExtensions()
    {
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Configurator getConfigurator()
    {
        return configurator;
    }
}
