package com.inet.authentication.digest;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Digest header, processor for Authorization: Digest {..., username=user1, realm=r1,..}
 *
 */
public class DigestHeader
{
    private Map<String, String> parameters;

    private DigestHeader( Map<String, String> parameters )
    {
        this.parameters = parameters;
    }

    /**
     * Parses the digest header parameter, the result is null, if header parameters is not correct
     *
     * @param header header parameter
     * @return DigestHeader or null if wrong
     */
    public static DigestHeader parse( String header )
    {
        String prefix = "Digest ";
        // Only the Digest scheme is accepted; other schemes such as Basic, or a missing header,
        // give null.
        if( header == null || !header.startsWith( prefix ) )
        {
            return null;
        }
        String parameterPart = header.substring( prefix.length() );
        Set<String> allowedKeys = new HashSet<>( Arrays.asList( "username", "realm", "nonce", "nc", "cnonce", "qop", "uri", "response" ) );
        Map<String, String> parameters = new HashMap<>();
        for( String parameterName : parameterPart.split( "," ) )
        {
            int assigment = parameterName.indexOf( '=' );
            // A fragment without '=', or one starting with '=', rejects the whole header.
            if( assigment <= 0 || assigment >= parameterName.length() )
            {
                return null;
            }
            String key = parameterName.substring( 0, assigment ).trim();
            // algorithm is exempt from the allow-list and duplicate checks. Any other unknown or
            // repeated key rejects the header.
            if( !key.equals( "algorithm" ) && ( !allowedKeys.contains( key ) || parameters.containsKey( key ) ) )
            {
                return null;
            }
            String value = parameterName.substring( assigment + 1 ).trim();
            // Only nc, qop and algorithm may be bare tokens; every other value must be quoted. The
            // length check stops a lone '"' from counting as quoted.
            boolean quotesIsOptinal = key.equals( "nc" ) || key.equals( "qop" ) || key.equals( "algorithm" );
            if( value.startsWith( "\"" ) && value.endsWith( "\"" ) && value.length() > 1 )
            {
                value = value.substring( 1, value.length() - 1 );
            }
            else if( !quotesIsOptinal )
            {
                return null;
            }
            parameters.put( key, value );
        }
        if( parameters.containsKey( "algorithm" ) )
        {
            if( "MD5".equals( parameters.get( "algorithm" ) ) )
            {
                // algorithm is removed only when it is exactly MD5. Any other value stays in the
                // key set and fails the check below.
                parameters.remove( "algorithm" );
            }
        }
        // All eight keys are required and no others are allowed, so the getters never return null
        // on a parsed header.
        if( parameters.keySet().equals( allowedKeys ) )
        {
            return new DigestHeader( parameters );
        }
        return null;
    }

    /**
     * Returns the user name
     *
     * @return user name
     */
    public String getUsername()
    {
        return parameters.get( "username" );
    }

    /**
     * Returns the realm
     *
     * @return realm
     */
    public String getRealm()
    {
        return parameters.get( "realm" );
    }

    /**
     * Returns the nonce
     * @return nonce
     */
    public String getNonce()
    {
        return parameters.get( "nonce" );
    }

    /**
     * Returns the nonce count
     * @return nonce count
     */
    public String getNc()
    {
        return parameters.get( "nc" );
    }

    /**
     * Returns a client nonce
     * @return client nonce
     */
    public String getCnonce()
    {
        return parameters.get( "cnonce" );
    }

    /**
     * Returns the qualities of protection
     * @return qop
     */
    public String getQop()
    {
        return parameters.get( "qop" );
    }

    /**
     * Returns the URI
     * @return URI
     */
    public String getUri()
    {
        return parameters.get( "uri" );
    }

    /**
     * Returns the response
     * @return response
     */
    public String getResponse()
    {
        return parameters.get( "response" );
    }
}
