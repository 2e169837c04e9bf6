/*
 * Implements a URLConnection for data URLs. connect splits the URL's file part at the first comma
 * into a media type and a payload, decodes the payload into an in-memory stream, and marks the
 * connection connected so that later calls reuse the result. getInputStream and getHeaderField
 * both call connect first; only the content-type header is answered here.
 */
package com.inet.lib.io.data;

import com.inet.lib.io.FastByteArrayInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * URLConnection for the data URL scheme (RFC 2397). Only the "content-type" header is provided.
 * This implementation is not thread safe.
 */
public class DataURLConnection
    extends URLConnection
{
    private InputStream data;

    private String contentType;

    protected DataURLConnection( URL url )
    {
        super( url );
    }

    @Override
    public void connect()
        throws IOException
    {
        try
        {
            // Makes connect idempotent; repeated getInputStream calls return the same stream
            // object.
            if( connected )
                return;
            String file = url.getFile();
            int index = file.indexOf( ',' );
            if( index < 0 )
            {
                throw new IOException( "Wrong URL format. Missing a comma in '" + url
                                       + "'\nsee at http://www.ietf.org/rfc/rfc2397.txt for details." );
            }
            // An empty media type, meaning the file part starts with a comma, defaults to
            // text/plain.
            contentType = index == 0 ? "text/plain" : file.substring( 0, index );
            String content = file.substring( index + 1 );
            if( contentType.endsWith( ";base64" ) )
            {
                byte[] byteArray = Base64.getDecoder().decode( content );
                data = new FastByteArrayInputStream( byteArray );
                // Seven is the length of ";base64", so only the part before it is reported as the
                // content type.
                contentType = contentType.substring( 0, contentType.length() - 7 ); // remove ";base64"
                connected = true;
                return;
            }
            int startCharset = contentType.indexOf( ";charset=" );
            if( startCharset >= 0 )
            {
                // Skips the nine characters of ";charset=". Example:
                // "text/plain;charset=UTF-8,a%20b" yields charset UTF-8 and, after
                // percent-decoding, the bytes of "a b".
                startCharset += 9;
                int endCharset = contentType.indexOf( ';', startCharset );
                String charset = endCharset < 0 ? contentType.substring( startCharset )
                                : contentType.substring( startCharset, endCharset );
                content = URLDecoder.decode( content, charset );
                data = new FastByteArrayInputStream( content.getBytes( charset ) );
            }
            else
            {
                // Without a charset, the payload is not percent-decoded; each char becomes one
                // ISO-8859-1 byte.
                data = new FastByteArrayInputStream( content.getBytes( StandardCharsets.ISO_8859_1 ) );
            }
            connected = true;
        }
        catch( IOException e )
        {
            // IOExceptions pass through unchanged; other failures, such as malformed Base64 or an
            // unknown charset, are wrapped below.
            throw e;
        }
        catch( Throwable th )
        {
            // wrap any other error as an IO error
            throw new IOException( th );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getInputStream()
        throws IOException
    {
        connect();
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHeaderField( String name )
    {
        try
        {
            connect();
        }
        catch( IOException e )
        {
            // ignored, the content type is returned as far as it was parsed
        }
        // If connect failed, contentType may be null or hold the raw media type, depending on how
        // far parsing got.
        if( "content-type".equalsIgnoreCase( name ) )
        {
            return contentType;
        }
        return super.getHeaderField( name );
    }
}
