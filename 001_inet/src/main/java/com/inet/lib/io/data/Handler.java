package com.inet.lib.io.data;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler for the data URL scheme. If a "charset" is declared, it will be processed.
 * <p>
 * To <strong>register</strong>, the <a href=
 * "https://docs.oracle.com/javase/9/docs/api/java/net/URLStreamHandlerFactory.html">URLStreamHandlerFactory</a>
 * must be changed.
 *
 * @see com.inet.lib.io.URLProtocolManager
 */
public class Handler
    extends URLStreamHandler
{
    /**
     * {@inheritDoc}
     */
    @Override
    protected URLConnection openConnection( URL url )
        throws IOException
    {
        // Nothing is parsed here. The URL is split only when the connection connects, and each
        // call gets a fresh connection.
        return new DataURLConnection( url );
    }

}
