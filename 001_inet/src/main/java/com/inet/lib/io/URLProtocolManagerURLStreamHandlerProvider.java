/*
 * Supplies URL stream handlers by looking up the protocol in URLProtocolManager's registry, and
 * returns null for any protocol that was never registered.
 */
package com.inet.lib.io;

import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

/**
 * (internal) This class need be public.
 */
public class URLProtocolManagerURLStreamHandlerProvider
    extends URLStreamHandlerProvider
{

    /**
     * {@inheritDoc}
     */
    @Override
    public URLStreamHandler createURLStreamHandler( String protocol )
    {
        return URLProtocolManager.getHandler( protocol );
    }

}
