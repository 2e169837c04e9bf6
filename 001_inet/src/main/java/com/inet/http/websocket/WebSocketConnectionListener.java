package com.inet.http.websocket;

import javax.annotation.Nonnull;

/**
 * This interface is used to inform plugins about the opening and closing of new WebSocket
 * connections.
 */
public interface WebSocketConnectionListener {

    /**
     * A new connection was opened.
     *
     * @param pollingId the polling ID of the connection
     */
    void connectionOpened(@Nonnull String pollingId);

    /**
     * A connection was closed.
     *
     * @param pollingId the polling ID of the connection
     */
    void connectionClosed(@Nonnull String pollingId);
}
