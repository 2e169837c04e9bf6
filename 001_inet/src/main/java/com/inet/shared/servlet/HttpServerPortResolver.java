/*
 * Resolves the scheme, then host and port together, then an X-Forwarded-Port that overrides any
 * port found so far; each header passes through firstValue, so only its first list entry counts.
 */
package com.inet.shared.servlet;

import jakarta.servlet.http.HttpServletRequest;

import javax.annotation.Nonnull;

/**
 * Resolves the protocol, host and port under which the client has reached the server. The headers
 * "X-Forwarded-Proto", "X-Forwarded-Host" and "X-Forwarded-Port" of a proxy take precedence over the values of the
 * request.
 */
class HttpServerPortResolver
{
    /**
     * Get the protocol, host and port, for example "https://example.com" or "http://localhost:9000".
     *
     * @param req the request
     * @return the URL prefix without a trailing slash
     */
    @Nonnull
    StringBuffer getHttpServerPort( @Nonnull HttpServletRequest req )
    {
        String scheme = firstValue( req.getHeader( "X-Forwarded-Proto" ) );
        if( scheme == null )
        {
            scheme = req.getScheme();
        }
        String host = firstValue( req.getHeader( "X-Forwarded-Host" ) );
        // -1 means no port: it remains when X-Forwarded-Host carries none and X-Forwarded-Port is
        // absent, and then no port is written.
        int port = -1;
        if( host == null )
        {
            host = req.getServerName();
            port = req.getServerPort();
        }
        else
        {
            int colon = host.lastIndexOf( ':' );
            // Splitting only after the last ']' keeps IPv6 literals whole: "host:8443" gives port
            // 8443, "[::1]" stays as it is, "[::1]:8080" gives 8080. A non-numeric port makes
            // parseInt throw NumberFormatException out of this method.
            if( colon > host.lastIndexOf( ']' ) )
            {
                port = Integer.parseInt( host.substring( colon + 1 ) );
                host = host.substring( 0, colon );
            }
        }
        String forwardedPort = firstValue( req.getHeader( "X-Forwarded-Port" ) );
        if( forwardedPort != null )
        {
            port = Integer.parseInt( forwardedPort );
        }
        StringBuffer url = new StringBuffer( scheme ).append( "://" ).append( host );
        // the default port of the protocol is not written
        if( port > 0 && !("http".equals( scheme ) && port == 80) && !("https".equals( scheme ) && port == 443) )
        {
            url.append( ':' ).append( port );
        }
        return url;
    }

    /**
     * A proxy chain sends a comma separated list; the first value is the one of the client.
     *
     * @param header the header value or null
     * @return the first value or null
     */
    private static String firstValue( String header )
    {
        if( header == null )
        {
            return null;
        }
        int comma = header.indexOf( ',' );
        // " a , b" gives "a"; a blank first entry returns null, so the caller uses the request
        // value instead.
        String value = (comma >= 0 ? header.substring( 0, comma ) : header).trim();
        return value.isEmpty() ? null : value;
    }
}
