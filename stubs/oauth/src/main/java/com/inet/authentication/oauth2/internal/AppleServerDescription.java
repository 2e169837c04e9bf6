/*
 * Stand-in for the Apple login type of the OAuth login host (plugin "oauth2"), which is not part of this tree.
 */
package com.inet.authentication.oauth2.internal;

import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.lib.json.Json;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The Apple login. It has no client secret setting: the secret is a token signed with the private key (.p8 file) of
 * the key id.
 */
public class AppleServerDescription extends OAuthServerDescription
{
    /**
     * Creates the login type "apple".
     */
    public AppleServerDescription()
    {
        super( "apple", false );
    }

    /**
     * Creates the client secret of a login: a JSON web token signed with ES256.
     *
     * @param pem the private key in PEM form, as in the .p8 file
     * @param clientId the client id (service id)
     * @param teamId the team id
     * @param keyId the id of the private key
     * @return the token
     * @throws GeneralSecurityException if the key does not parse or can not sign
     * @throws IllegalArgumentException if the key is not base64
     */
    @Nonnull
    public static String a( @Nonnull String pem, String clientId, String teamId, String keyId ) throws GeneralSecurityException
    {
        byte[] der = Base64.getMimeDecoder().decode( pem.replaceAll( "-----[A-Z ]+-----", "" ).trim() );
        PrivateKey key = KeyFactory.getInstance( "EC" ).generatePrivate( new PKCS8EncodedKeySpec( der ) );

        Map<String, Object> header = new LinkedHashMap<>();
        header.put( "alg", "ES256" );
        header.put( "kid", keyId );
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put( "iss", teamId );
        payload.put( "iat", now );
        payload.put( "exp", now + 180 * 24 * 3600 );
        payload.put( "aud", "https://appleid.apple.com" );
        payload.put( "sub", clientId );
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        Json json = new Json();
        String content = base64.encodeToString( json.toJson( header ).getBytes( StandardCharsets.UTF_8 ) ) + '.'
                        + base64.encodeToString( json.toJson( payload ).getBytes( StandardCharsets.UTF_8 ) );

        Signature signature = Signature.getInstance( "SHA256withECDSAinP1363Format" );
        signature.initSign( key );
        signature.update( content.getBytes( StandardCharsets.US_ASCII ) );
        return content + '.' + base64.encodeToString( signature.sign() );
    }
}
