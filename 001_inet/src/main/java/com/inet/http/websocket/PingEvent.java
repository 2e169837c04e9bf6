package com.inet.http.websocket;

import java.io.IOException;

import javax.annotation.Nonnull;

/**
 * Example a client and server websocket event.
 */
public class PingEvent extends WebSocketEvent<Void>
{

    /**
     * The ping event.
     *
     * @param handler the event handler
     * @param connection the current connection
     * @param data is void here
     * @throws IOException if an I/O exception occurs
     */
    public void handlePing( WebSocketEventHandler handler, WebsocketConnection connection, Void data )
        throws IOException
    {
        // Every ping gets a "pong" event with null data. It takes the normal send path, so a
        // polling client receives it on its next poll.
        connection.sendEvent( "pong", null );
    }

    /**
     * {@inheritDoc}
     *
     * @param handler the event handler
     * @param connection the current connection
     * @param data the data of the event
     * @throws IOException if any I/O exception occur
     */
    @Override
    public void handle( WebSocketEventHandler handler, WebsocketConnection connection,
            Void data ) throws IOException
    {
        handlePing( handler, connection, data );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getEventName()
    {
        return "ping";
    }
}
