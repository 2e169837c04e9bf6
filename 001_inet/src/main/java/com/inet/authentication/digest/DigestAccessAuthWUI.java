package com.inet.authentication.digest;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.plugin.ApplicationDescription;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;

import javax.annotation.SuppressFBWarnings;

/**
 * MD5 digest access authentication.
 *
 */
public abstract class DigestAccessAuthWUI extends RemoteLoginProcessor
{
    private static String realm;
    private String userName;
    private String nonce;
    private long lastNonceCount;
    private String requestUri;

    /**
     * @param authenticationDescription authentication description
     */
    protected DigestAccessAuthWUI( AuthenticationDescription authenticationDescription )
    {
        super( authenticationDescription );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLoginID()
    {
        return userName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isMasterPassword()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        // The realm is static, so it is set once from the application name on the first challenge
        // and then shared by every instance.
        if( realm == null )
        {
            realm = ApplicationDescription.get().getApplicationName();
        }
        // Each challenge starts a new handshake: earlier login state and nonce count are dropped,
        // so a response to an older nonce fails the nonce check.
        userName = null;
        lastNonceCount = 0;
        String nonceBase = System.nanoTime() + ":" + UUID.randomUUID().toString();
        // Base64 output has no quotes or commas, so the nonce survives DigestHeader.parse, which
        // splits on commas and strips quotes.
        nonce = Base64.getEncoder().encodeToString( nonceBase.getBytes( StandardCharsets.UTF_8 ) );
        // The query string is kept because the uri the client hashes must match this value
        // exactly.
        requestUri = request.getRequestURI();
        if( request.getQueryString() != null )
        {
            requestUri += "?" + request.getQueryString();
        }
        StringBuilder responseHeader = new StringBuilder();
        responseHeader.append( "Digest " );
        // No algorithm parameter is sent, so clients use MD5, which is the only value DigestHeader
        // accepts.
        responseHeader.append( "realm=\"" ).append( realm ).append( "\"" ).append( "," );
        responseHeader.append( "qop=\"auth\"" ).append( "," );
        responseHeader.append( "nonce=\"" ).append( nonce ).append( "\"" );
        response.addHeader( "WWW-Authenticate", responseHeader.toString() );
        try
        {
            response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        }
        catch( IOException e )
        {
            // Failure to send the 401 is only logged; the challenge header has already been added.
            LOGGER.debug( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        // After one success the login ID stays set, and later calls skip validation.
        if( getLoginID() != null )
        {
            // Don't run multiple time, after success disabled
            return true;
        }

        String authorizationHeader = request.getHeader( "Authorization" );
        DigestHeader digestHeader = DigestHeader.parse( authorizationHeader );
        if( digestHeader == null )
        {
            // the header may carry other credentials (e.g. Basic), so its value is not logged
            LOGGER.error( "Wrong authorization header." );
            // Always returns true; success is signalled only by getLoginID() becoming non-null.
            return true;
        }
        if( validateResponse( request.getMethod(), digestHeader ) )
        {
            userName = digestHeader.getUsername();
        }
        else
        {
            LOGGER.debug( "Unsuccessful authentication for user \"" + digestHeader.getUsername() + "\"." );
        }
        return true;
    }

    /**
     * Get a hash value of A1: {@code HA1 = MD5(A1) = MD5(username:realm:password)}
     * 
     * @param userName user name
     * @param realm    realm
     * @return hash value of A1
     */
    protected abstract String getHashValueOfA1( String userName, String realm );

    /**
     * Checks whether client response is correct
     * 
     * @param method        method of request
     * @param digestHeader  digest header
     * @return true if response is correct
     */
    private boolean validateResponse( String method, DigestHeader digestHeader )
    {
        // REALM
        if( !digestHeader.getRealm().equals( realm ) )
        {
            LOGGER.debug( String.format( "Parameter REALM does not match: expected=\"%s\", actual=\"%s\".", realm, digestHeader.getRealm() ) );
            return false;
        }
        
        // URI
        if( !digestHeader.getUri().equals( requestUri ) )
        {
            LOGGER.debug( String.format( "Parameter URI does not match: expected=\"%s\", actual=\"%s\".", requestUri, digestHeader.getUri() ) );
            return false;
        }

        // Nonce, must be the one issued by this server
        if( !digestHeader.getNonce().equals( nonce ) )
        {
            LOGGER.debug( "Parameter NONCE does not match the issued one." );
            return false;
        }

        // Nonce count
        try
        {
            // nc is hex, e.g. "0000000a" is 10. It must strictly increase, so the first accepted
            // value is at least 1. Values beyond the long range throw and are rejected.
            long nc = Long.parseLong( digestHeader.getNc(), 16 );
            if( nc <= lastNonceCount )
            {
                LOGGER.debug( "Bad nonce count (nc): " + nc + " expected a value larger " + lastNonceCount );
                return false;
            }
            // The count is used up before the remaining checks run, so it is spent even if qop or
            // response fails afterwards.
            lastNonceCount = nc;
        }
        catch( NumberFormatException e )
        {
            LOGGER.debug( "Could not process nonce count (nc) due to error: " + e.getMessage() );
            return false;
        }

        // QOP
        if( !digestHeader.getQop().equals( "auth" ) )
        {
            LOGGER.debug( String.format( "Parameter QOP does not match: expected=\"auth\", actual=\"%s\".", digestHeader.getQop() ) );
            return false;
        }

        // A1
        String ha1 = getHashValueOfA1( digestHeader.getUsername(), digestHeader.getRealm() );
        // A null HA1 is treated as an unknown user or realm and rejects the login.
        if( ha1 == null )
        {
            LOGGER.debug( String.format( "Hash value of A1 for user \"%s\" and realm \"%s\" is null.", digestHeader.getUsername(), digestHeader.getRealm() ) );
            return false;
        }
        String a2 = String.format( "%s:%s", method, digestHeader.getUri() );
        
        // Response with A2
        String a1a2 = String.format( "%s:%s:%s:%s:%s:%s", ha1, digestHeader.getNonce(), digestHeader.getNc(), digestHeader.getCnonce(), digestHeader.getQop(), md5( a2 ) );

        String hashValue = md5( a1a2 );
        // The comparison is case-sensitive, and md5 returns lowercase hex, so an uppercase
        // response does not match.
        boolean result = hashValue.equals( digestHeader.getResponse() );
        if( !result )
        {
            LOGGER.debug( "Parameter RESPONSE does not match expected one for user \"" + digestHeader.getUsername() + "\"." );
        }
        return result;
    }

    /**
     * Calculates an MD5 hash value of the given text. The returned hash is 32-character version, with leading zeros
     * 
     * @param text  text for hash value calculation
     * @return MD5 hash value of the given text
     */
    @SuppressFBWarnings( value = "WEAK_MESSAGE_DIGEST_MD5", justification = "legacy protocol required MD5" )
    protected static String md5( String text )
    {
        try
        {
            // Instance MD5 digest
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            // Hash the input
            md.update( text.getBytes() );
            // Signum 1 keeps the value non-negative. BigInteger drops leading zeros, so a digest
            // starting with byte 0x0f yields 31 digits and is padded below.
            String hash = new BigInteger( 1, md.digest() ).toString( 16 );
            // The returned hash is 32-character version, with leading zeros
            while( hash.length() < 32 )
            {
                hash = "0" + hash;
            }
            return hash;
        }
        catch( NoSuchAlgorithmException e )
        {
            // Every Java platform must provide MD5, so this path is not expected.
            throw new RuntimeException( e );
        }

    }

}
