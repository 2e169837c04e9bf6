package com.inet.http;

/**
 * Extension to check the origin header of a WebSocket handshake. Without an extension the check of the WebSocket
 * container is used.
 */
public interface OriginChecker
{
    /**
     * Check the origin of a WebSocket handshake.
     *
     * @param originHeaderValue the value of the "Origin" header, can be null
     * @return true if the connection is accepted
     */
    boolean checkOrigin( String originHeaderValue );
}
