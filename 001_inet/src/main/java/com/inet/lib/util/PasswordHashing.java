/*
 * Turns a password into a salted PBKDF2 hash and checks passwords against stored hashes. hash
 * stores the algorithm, salt, iteration count, key size and derived key in a JSON map, serialises
 * it and Base64-encodes it without padding. isMatching decodes that value, and if it looks like
 * JSON it derives the key again with the stored parameters and compares. Any other decoded value
 * is compared directly with the MD5 digest of the password.
 */
package com.inet.lib.util;

import com.inet.error.ErrorCode;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Hashing function for password. This function makes a summary of a password for storage. In contrast
 * to the usual MessageDigest is PasswordHashing designed to be slow. This makes it difficult to brute force attack
 * on passwords. Additionally the data contains a random salt value so that a
 * brute force attack must be redone for each password.
 */
public class PasswordHashing
{

    /**
     * Make a password hash for a password. The password can checked with
     * {@link  #isMatching(String, char[])}
     *
     * @param password to make the hash
     * @return the encoded hash and the salt values
     */
    public static String hash( char @Nonnull [] password )
    {
        // Padding is omitted. Java's Base64 decoder used in isMatching accepts input without
        // padding, so these values decode there.
        Base64.Encoder base64 = Base64.getEncoder().withoutPadding();

        byte[] salt = new byte[16];
        // A fresh random salt per call means hashing the same password twice gives different
        // strings, so results can only be checked with isMatching, never compared with each other.
        new SecureRandom().nextBytes( salt );

        String method = "PBKDF2WithHmacSHA256";
        int iterationCount = 65536;
        // The key length is in bits, so 128 gives a 16-byte derived hash.
        int keyLength = 128;
        try
        {
            PBEKeySpec spec = new PBEKeySpec( password, salt, iterationCount, keyLength );
            SecretKeyFactory skf = SecretKeyFactory.getInstance( method );
            byte[] hash = skf.generateSecret( spec ).getEncoded();

            // Because the parameters are stored with each hash, isMatching reads them back instead
            // of using these constants. Changing the constants here keeps older hashes verifiable.
            Map<String, Object> parts = new HashMap<>();
            parts.put( "algo", method );
            parts.put( "salt", base64.encodeToString( salt ) );
            parts.put( "hash", base64.encodeToString( hash ) );
            parts.put( "count", iterationCount );
            parts.put( "size", keyLength );
            FastByteArrayOutputStream saltEncodedBytes = new FastByteArrayOutputStream();
            new Json().toJson( parts, saltEncodedBytes );
            return base64.encodeToString( saltEncodedBytes.toByteArray() );
        }
        catch( Exception e )
        {
            ErrorCode.throwAny( e );
            return null;
        }
    }

    /**
     * Check if a password match a password hash made by {@link #hash(char[])}
     *
     * @param passwordHash hash to test
     * @param password typed in password
     * @return true if password match the hash
     */
    @SuppressFBWarnings(value = {"WEAK_MESSAGE_DIGEST_MD5", "UNSAFE_HASH_EQUALS"},
                        justification = "MD5 only used for decoding old data. The hash has ever the same length.")
    public static boolean isMatching( String passwordHash, char[] password )
    {
        // A missing hash or password never matches.
        if( passwordHash == null || password == null )
        {
            return false;
        }
        Base64.Decoder base64 = Base64.getDecoder();
        byte[] compressedParts = base64.decode( passwordHash );
        // An empty decoded value cannot be either format and is treated as no match.
        if( compressedParts.length <= 0 )
        {
            return false;
        }
        try
        {
            // The JSON form is recognised only by '{' as first byte and '}' as last byte. Anything
            // else is treated as a raw digest.
            if( compressedParts[0] == '{' && compressedParts[compressedParts.length - 1] == '}' )
            {
                // this is a json
                Map<String, Object> parts = new Json().fromJson(
                    new FastByteArrayInputStream( compressedParts ), HashMap.class );
                String method = (String)parts.get( "algo" );
                byte[] salt = base64.decode( (String)parts.get( "salt" ) );
                byte[] hash = base64.decode( (String)parts.get( "hash" ) );
                // Count and size must be stored as JSON integers; another type raises
                // ClassCastException, which the catch turns into false.
                int iterationCount = (Integer)parts.get( "count" );
                int keyLength = (Integer)parts.get( "size" );

                PBEKeySpec spec = new PBEKeySpec( password, salt, iterationCount, keyLength );
                SecretKeyFactory skf = SecretKeyFactory.getInstance( method );
                byte[] testHash = skf.generateSecret( spec ).getEncoded();
                // The stored parameters are reused, so the test hash has the same length as the
                // stored one and matches only if the password is the same.
                return Arrays.equals( hash, testHash );
            }

            // Old MD5 algo
            MessageDigest ds = MessageDigest.getInstance( "MD5" );
            // The password is digested as UTF-8 bytes, and the whole decoded value must equal the
            // 16-byte digest.
            ds.update( new String( password ).getBytes( StandardCharsets.UTF_8 ) );
            return Arrays.equals( compressedParts, ds.digest() );
        }
        catch( Exception e )
        {
            // Any failure, such as an unknown algorithm name, malformed JSON or a missing field,
            // is logged and reported as no match.
            LogManager.getApplicationLogger().error( e );
            return false;
        }

    }
}
