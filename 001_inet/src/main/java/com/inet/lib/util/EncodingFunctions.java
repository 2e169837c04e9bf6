package com.inet.lib.util;

import com.inet.lib.json.Json;
import com.inet.logging.Logger;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Some function to encode tasks.
 */
public class EncodingFunctions {

    /**
     * Uppercase digits, so every escape produced here reads like "%C3".
     */
    private final static byte[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
                                             'F'};

    /**
     * No instance
     */
    private EncodingFunctions() {
    }

    /**
     * Encode a parameter (one part) of a url. Do not use this function for a full url, because it will encode all special
     * url characters. Use {@link #encodeUrlPath(String)} in this case.
     * 
     * @param str The parameter
     * @return the url encoding string
     */
    public static String encodeUrlParameter( String str ) {
        // Form encoding: a space becomes "+", while letters, digits, '.', '-', '*' and '_' stay as
        // they are.
        return URLEncoder.encode( str, StandardCharsets.UTF_8 );
    }

    /**
     * Decode a parameter (one part) of a url.
     * 
     * @param str the url encoded string
     * @return the decoded url parameter
     */
    public static String decodeUrlParameter( String str ) {
        // Also turns "+" into a space; a malformed "%" escape throws IllegalArgumentException.
        return URLDecoder.decode( str, StandardCharsets.UTF_8 );
    }

    /**
     * Special encoding of file paths for urls.<br>
     * This functions encodes all \ to /
     * 
     * @param path the path to encode
     * @return the url encoded string
     * @see #encodeUrlPath(String)
     */
    public static String encodeFileUrlPath( String path ) {
        // Backslashes become slashes first, so they act as separators instead of being escaped to
        // %5C.
        return encodeUrlPath( path.replace( '\\', '/' ) );
    }

    /**
     * Encode full url. Nearly like {@link #encodeUrlParameter(String)}, but only some charaters will be encoded:
     * <ul>
     * <li>32, 34, 35, 37, 43, 44, 60, 62, 63, 91, 92, 93, 94, 96, 123-125, 127</li>
     * <li>all above 127 </li>
     * </ul>
     * 
     * @param path The full path of an url
     * @return the encoded path
     */
    public static String encodeUrlPath( String path ) {
        // The Java JRE URLEncoder (the sun implementation) encodes some more:
        // - 128 - 255 are also encoded, but should not be decoded and encoded, because it is an UTF-8 String
        // - 42 (*), 45 (-), 46 (.), 95 (_) are also encoded, but should not be encoded
        // - 33, 38 (&), 39, 40, 41, 61, 64 are also encoded, but only in a query path
        StringBuffer buf = null;
        // start marks where the pending run of unchanged characters begins; that run is copied in
        // one piece before each escape and at the end.
        int start = 0;
        final int len = path.length();
        for( int i = 0; i < len; i++ ) {
            char c = path.charAt( i );
            boolean encode;
            switch( c ) {
            case 32: // space
            case 34: // "
            case 35: // #
            case 37: // % - just because this char is 0x25
            case 43: // + - encoded or special handling
            case 44: // ,
            case 60: // <
            case 62: // >
            case 63: // ? - should be decoded, but it is not necessary
            case 91: // [
            case 92: // \
            case 93: // ]
            case 94: // ^
            case 96: // `
            case 123: // {
            case 124: // |
            case 125: // }
            case 127:
                encode = true;
                break;
            default:
                encode = c >= 0x80;
            }
            if( encode ) {
                if( buf == null ) {
                    buf = new StringBuffer( len );
                }
                buf.append( path, start, i );
                start = i + 1;
                // Characters are written as their UTF-8 bytes: 'é' (U+00E9) gives %C3%A9, '€'
                // (U+20AC) gives %E2%82%AC.
                if( c < 0x80 ) {
                    appendPercentEncodedByte( buf, (int)c );
                } else if( c < 0x800 ) {
                    appendPercentEncodedByte( buf, 0xC0 | ((c >> 6) & 0x1F) );
                    appendPercentEncodedByte( buf, 0x80 | ((c >> 0) & 0x3F) );
                } else if( Character.isHighSurrogate( c ) && ++i < len ) {
                    // surrogate pair: encode the full code point and skip the low surrogate
                    char c2 = path.charAt( i );
                    // start already points at the low surrogate consumed by ++i, so it moves one
                    // further to keep that char out of the next copied run.
                    start++;
                    // Example: U+D83D U+DE00 give 0x1F600, written as %F0%9F%98%80.
                    int uc = (((c & 0x3ff) << 10) | (c2 & 0x3ff)) + 0x10000;
                    appendPercentEncodedByte( buf, 0xF0 | ((uc >> 18) & 0x07) );
                    appendPercentEncodedByte( buf, 0x80 | ((uc >> 12) & 0x3F) );
                    appendPercentEncodedByte( buf, 0x80 | ((uc >> 6) & 0x3F) );
                    appendPercentEncodedByte( buf, 0x80 | ((uc >> 0) & 0x3F) );
                } else {
                    // Also reached by a high surrogate that ends the string: ++i has then reached
                    // len, so it is written as three bytes alone and the loop stops.
                    appendPercentEncodedByte( buf, 0xE0 | ((c >> 12) & 0x1F) );
                    appendPercentEncodedByte( buf, 0x80 | ((c >> 6) & 0x3F) );
                    appendPercentEncodedByte( buf, 0x80 | ((c >> 0) & 0x3F) );
                }
            }
        }
        // The buffer exists only once a character needed encoding, so input needing none comes
        // back as the same instance.
        if( buf == null ) {
            return path;
        }
        buf.append( path, start, len );
        return buf.toString();
    }

    /**
     * Encode a string to a value that can be used in a Http header value. If the String has inViaIRI true, then it is
     * encoded like a IRI, otherwise it is encoded to ISO 8859-1.
     * 
     * @param str the string to encode
     * @param inViaIRI if true, then the String is encoded via VIA IRI (RFC 5987), if false it encoded to ISO 8859-1
     * @return the encoded string
     */
    public static @Nonnull String encodeHttpHeader( @Nonnull String str, boolean inViaIRI ) {
        StringBuffer buf = null;
        int start = 0;
        final int len = str.length();
        for( int i = 0; i < len; i++ ) {
            char c = str.charAt( i );
            boolean encode;
            if( inViaIRI ) { //  VIA IRI (RFC 5987)
                switch( c ) {
                case '.': // (full stop/period)
                case '!': // (exclamation)
                case '~': // (Tilde/twiddle)
                case '_': // (underscore)
                case '&': // (ampersand)
                case '-': // (hyphen)
                case '+': // (plus)
                case '^': // (power)
                case '`': // (accent)
                case '|': // (or symbol)
                case '#': // (hash)
                case '$': // (dollar)
                    encode = false;
                    break;
                default:
                    // IRI mode keeps only ASCII letters, digits and the listed marks; everything
                    // else, space and '%' included, becomes UTF-8 escapes, e.g. "a b" gives
                    // "a%20b".
                    encode = !((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'));
                }
            } else {
                // Latin-1 mode: characters 0x20 to 0xFF pass unchanged, control characters become
                // one escape such as %0A, and anything above 0xFF becomes UTF-8 escapes.
                encode = (c < 0x20) || (c > 0xff);
            }

            if( encode ) {
                if( buf == null ) {
                    buf = new StringBuffer( len );
                }
                buf.append( str, start, i );
                start = i + 1;
                if( c < 0x80 ) {
                    appendPercentEncodedByte( buf, (int)c );
                } else if( c < 0x800 ) {
                    appendPercentEncodedByte( buf, 0xC0 | ((c >> 6) & 0x1F) );
                    appendPercentEncodedByte( buf, 0x80 | ((c >> 0) & 0x3F) );
                } else if( Character.isHighSurrogate( c ) && ++i < len ) {
                    // surrogate pair: encode the full code point and skip the low surrogate
                    char c2 = str.charAt( i );
                    start++;
                    int uc = (((c & 0x3ff) << 10) | (c2 & 0x3ff)) + 0x10000;
                    appendPercentEncodedByte( buf, 0xF0 | ((uc >> 18) & 0x07) );
                    appendPercentEncodedByte( buf, 0x80 | ((uc >> 12) & 0x3F) );
                    appendPercentEncodedByte( buf, 0x80 | ((uc >> 6) & 0x3F) );
                    appendPercentEncodedByte( buf, 0x80 | ((uc >> 0) & 0x3F) );
                } else {
                    appendPercentEncodedByte( buf, 0xE0 | ((c >> 12) & 0x1F) );
                    appendPercentEncodedByte( buf, 0x80 | ((c >> 6) & 0x3F) );
                    appendPercentEncodedByte( buf, 0x80 | ((c >> 0) & 0x3F) );
                }
            }
        }
        if( buf == null ) {
            return str;
        }
        buf.append( str, start, len );
        return buf.toString();
    }

    /**
     * Appens a number as hex number with leading %
     * 
     * @param buf the buffer to append
     * @param b the number to append as hex number
     */
    private static void appendPercentEncodedByte( StringBuffer buf, int b ) {
        // b must be in 0..255; only its low eight bits appear, e.g. 0xC3 gives "%C3".
        buf.append( '%' );
        buf.append( (char)hexDigits[(b >> 4) & 0x0F] );
        buf.append( (char)hexDigits[(b >> 0) & 0x0F] );
    }

    /**
     * Decode an url path, remove all url parameters. If path contains an invalid URL, then the path is returned.<br>
     * Examples:
     * <li>file://example.de/test => /test</li>
     * <li>c:/root/test => c:/root/test</li>
     * 
     * @param path the path to check and convert
     * @return the converted path.
     */
    public static String decodeUrlPath( String path ) {
        try {
            URI uri = new URI( path );
            String scheme = uri.getScheme();
            if( scheme == null ) {
                // Returns the decoded path part; query and fragment are dropped.
                return uri.getPath();
            }
            String result = uri.getPath();
            // A one-letter scheme is read as a drive letter: "c:/root/test" parses to scheme "c"
            // and path "/root/test" and is joined back.
            if( scheme.length() == 1 && result != null ) {
                return scheme + ":" + result; // special handling for local drive URL
            }
            // Any longer scheme gives its decoded path, e.g. "file://example.de/test" gives "/test".
            // An opaque URI such as "c:x" has no path and throws here; only URISyntaxException is
            // caught.
            if( result != null ) {
                return result;
            }
            throw new IllegalArgumentException( path );
        } catch( URISyntaxException e ) {
            // Only a string that URI cannot parse comes back unchanged.
            return path;
        }
    }

    /**
     * Fast function to convert bytes to hex string.
     * 
     * @param data the bytes to create the string representation
     * @param len the length of bytes to read
     * @return the string with hex numbers
     */
    public static String toHexString( @Nonnull byte[] data, int len ) {
        // The hibyte constructor maps each byte to the char of the same value, exact for ASCII hex
        // digits and needing no charset.
        return new String( toHexBytes( data, len ), 0 );
    }

    /**
     * Fast way to convert a bytes to a hex string
     * 
     * @param data the bytes to create the string representation
     * @param len the length of bytes to read
     * @return the string with hex numbers as bytes
     */
    public static byte[] toHexBytes( @Nonnull byte[] data, int len ) {
        // len must not exceed data.length. Two output bytes per input byte, high nibble first:
        // {0x0F, (byte)0xA0} gives "0FA0"; the masks drop the sign extension.
        byte[] hexstring = new byte[len << 1];
        int x = 0;
        for( int i = 0; i < len; i++ ) {
            final int b = data[i];
            hexstring[x++] = hexDigits[(b >> 4) & 0x0F];
            hexstring[x++] = hexDigits[(b >> 0) & 0x0F];
        }
        return hexstring;
    }

    /**
     * Decode a JWT token without sign validation.
     * 
     * @param token the JWT token
     * @param logger optional logger for debugging
     * @return the map with attributes or null if failed
     */
    public static @Nullable HashMap<Object, Object> decodeJWT( @Nullable String token, @Nullable Logger logger ) {
        // With no secret the signature is not checked at all; only the payload is decoded.
        return decodeJWT( token, null, logger );
    }

    /**
     * Access the JWT token directly, without any external library.
     * 
     * @param token the JWT token
     * @param secret the secret to decode (e.g. a certificate)
     * @param logger optional logger for debugging
     * @return the map with attributes or null if failed
     */
    @SuppressWarnings("unchecked")
    public static @Nullable HashMap<Object, Object> decodeJWT( @Nullable String token, @Nullable Object secret,
                                                               @Nullable Logger logger ) {
        if( token != null ) {
            int index1 = token.indexOf( '.' );
            int index2 = token.indexOf( '.', index1 + 1 );
            // Needs a non-empty header before the first dot and a second dot; everything after the
            // second dot is taken as the signature.
            if( index1 > 0 && index2 > 0 ) {
                if( secret != null ) {
                    try {
                        byte[] headerBytes = Base64.getUrlDecoder().decode( token.substring( 0, index1 ) );
                        Map<String, String> header = new Json().fromJson( headerBytes, HashMap.class );
                        // A header without "alg" makes this switch throw NullPointerException,
                        // which the catch below turns into null, as for an unknown name.
                        String algorithm = switch( header.get( "alg" ) ) {
                            case "HS256" -> "HmacSHA256";
                            case "HS384" -> "HmacSHA384";
                            case "HS512" -> "HmacSHA512";
                            case "RS256" -> "SHA256withRSA";
                            case "RS384" -> "SHA384withRSA";
                            case "RS512" -> "SHA512withRSA";
                            case "ES256" -> "SHA256withECDSA";
                            case "ES384" -> "SHA384withECDSA";
                            case "ES512" -> "SHA512withECDSA";
                            default -> null;
                        };
                        if( algorithm == null ) {
                            return null;
                        }
                        byte[] signature = Base64.getUrlDecoder().decode( token.substring( index2 + 1 ) );
                        // The signed bytes are the header and payload segments exactly as in the
                        // token, dot included, not re-encoded JSON.
                        byte[] data = token.substring( 0, index2 ).getBytes( StandardCharsets.UTF_8 );

                        // The key type must match the family: HS takes a String or byte[], RS and
                        // ES a PublicKey; any other pairing returns null.
                        if( header.get( "alg" ).startsWith( "HS" ) ) {
                            byte[] keyBytes;
                            if( secret instanceof String keyStr ) {
                                keyBytes = keyStr.getBytes( StandardCharsets.UTF_8 );
                            } else if( secret instanceof byte[] keyArr ) {
                                keyBytes = keyArr;
                            } else {
                                return null;
                            }
                            Mac mac = Mac.getInstance( algorithm );
                            mac.init( new SecretKeySpec( keyBytes, algorithm ) );
                            if( !MessageDigest.isEqual( mac.doFinal( data ), signature ) ) {
                                return null;
                            }

                        } else if( secret instanceof PublicKey key ) {
                            if( header.get( "alg" ).startsWith( "ES" ) ) {
                                int componentSize = switch( header.get( "alg" ) ) {
                                    case "ES256" -> 32;
                                    case "ES384" -> 48;
                                    case "ES512" -> 66;
                                    default -> throw new IllegalArgumentException(
                                            "Unsupported EC algorithm: " + header.get( "alg" ) );
                                };
                                // The token carries ES signatures as fixed-size r and s back to
                                // back, while Signature expects DER. ES512 uses 66-byte components
                                // for its 521-bit values.
                                signature = rawToDer( signature, componentSize );
                            }
                            Signature sign = Signature.getInstance( algorithm );
                            sign.initVerify( key );
                            sign.update( data );
                            if( !sign.verify( signature ) ) {
                                return null;
                            }
                        } else {
                            return null;
                        }
                    } catch( Exception e ) {
                        // Any failure in header parsing, decoding, key setup or verification
                        // returns null.
                        return null;
                    }
                }

                // Outside the try: a payload segment that is not valid Base64 throws
                // IllegalArgumentException to the caller instead of returning null.
                Base64.Decoder decoder = Base64.getUrlDecoder();
                byte[] body = decoder.decode( token.substring( index1 + 1, index2 ) );
                if( logger != null && logger.isDebug() ) {
                    logger.debug( "JWT token: " + new String( body, StandardCharsets.UTF_8 ) );
                }

                return new Json().fromJson( body, HashMap.class );
            }
        }
        return null;
    }

    /**
     * Encode and sign a JWT token. Supports HS256/HS384/HS512 (HMAC), RS256/RS384/RS512 (RSA), and ES256/ES384/ES512
     * (ECDSA).
     * <p>
     * For HMAC algorithms, {@code secret} must be a {@link String} or {@code byte[]} used as the HMAC secret.<br>
     * For RSA and ECDSA algorithms, {@code secret} must be a {@link PrivateKey}.
     * </p>
     *
     * @param payload   the JWT payload map
     * @param algorithm the signing algorithm: HS256, HS384, HS512, RS256, RS384, RS512, ES256, ES384, ES512
     * @param secret    the signing key -- {@link String}/{@code byte[]} for HMAC, {@link PrivateKey} for RSA/ECDSA
     * @return the signed JWT token string
     * @throws IllegalArgumentException if the algorithm is unsupported or the secret type does not match
     */
    public static @Nonnull String encodeJWT( @Nonnull Map<?, ?> payload, @Nonnull String algorithm,
                                              @Nonnull Object secret ) {
        Json json = new Json();

        byte[] headerBytes = json.toJson( Map.of( "typ", "JWT", "alg", algorithm ) ).getBytes( StandardCharsets.UTF_8 );
        byte[] payloadBytes = json.toJson( payload ).getBytes( StandardCharsets.UTF_8 );

        // Segments carry no '=' padding; the URL decoder used in decodeJWT accepts both forms.
        Base64.Encoder urlEncoder = Base64.getUrlEncoder().withoutPadding();
        String signingInput = urlEncoder.encodeToString( headerBytes ) + "." + urlEncoder.encodeToString( payloadBytes );

        // An unsupported name throws here, before any key is used.
        String jcaAlg = switch( algorithm ) {
            case "HS256" -> "HmacSHA256";
            case "HS384" -> "HmacSHA384";
            case "HS512" -> "HmacSHA512";
            case "RS256" -> "SHA256withRSA";
            case "RS384" -> "SHA384withRSA";
            case "RS512" -> "SHA512withRSA";
            case "ES256" -> "SHA256withECDSA";
            case "ES384" -> "SHA384withECDSA";
            case "ES512" -> "SHA512withECDSA";
            default      -> throw new IllegalArgumentException( "Unsupported JWT algorithm: " + algorithm );
        };

        try {
            byte[] signature;
            byte[] signingBytes = signingInput.getBytes( StandardCharsets.UTF_8 );

            if( algorithm.startsWith( "HS" ) ) {
                byte[] keyBytes;
                if( secret instanceof String keyStr ) {
                    keyBytes = keyStr.getBytes( StandardCharsets.UTF_8 );
                } else if( secret instanceof byte[] keyArr ) {
                    keyBytes = keyArr;
                } else {
                    throw new IllegalArgumentException( "HMAC secret must be a String or byte[]" );
                }
                Mac mac = Mac.getInstance( jcaAlg );
                mac.init( new SecretKeySpec( keyBytes, jcaAlg ) );
                signature = mac.doFinal( signingBytes );

            } else if( secret instanceof PrivateKey privateKey ) {
                Signature sign = Signature.getInstance( jcaAlg );
                sign.initSign( privateKey );
                sign.update( signingBytes );
                signature = sign.sign();
                // sign() yields DER for ECDSA, while the token expects r and s as two fixed-size
                // big-endian fields.
                if( algorithm.startsWith( "ES" ) ) {
                    int componentSize = switch( algorithm ) {
                        case "ES256" -> 32;
                        case "ES384" -> 48;
                        case "ES512" -> 66;
                        default -> throw new IllegalArgumentException( "Unsupported EC algorithm: " + algorithm );
                    };
                    signature = derToRaw( signature, componentSize );
                }
            } else {
                throw new IllegalArgumentException( "RSA/EC secret must be a PrivateKey" );
            }

            return signingInput + "." + urlEncoder.encodeToString( signature );
        } catch( IllegalArgumentException e ) {
            throw e;
        } catch( Exception e ) {
            throw new IllegalArgumentException( "Failed to sign JWT: " + e.getMessage(), e );
        }
    }

    /**
     * Converts raw ECDSA signature (IEEE P1363 format, as used in JWT) to DER format.
     *
     * @param raw       the raw signature of {@code 2 * componentSize} bytes
     * @param componentSize byte length of each r/s component
     * @return the DER-encoded signature
     */
    private static byte[] rawToDer( byte[] raw, int componentSize ) {
        // raw must hold 2 * componentSize bytes; a shorter array runs past its end, extra bytes
        // are ignored.
        int rStart = 0;
        // DER INTEGERs carry no leading zero bytes, so they are stripped, keeping at least one
        // byte.
        while( rStart < componentSize - 1 && raw[rStart] == 0 ) {
            rStart++;
        }
        int rLen = componentSize - rStart;
        // DER INTEGERs are signed, so a value with its top bit set gets a 0x00 in front. Example:
        // r starting 00 00 85 with componentSize 32 gives rStart 2, rLen 30, encoded length 31.
        boolean rPad = (raw[rStart] & 0x80) != 0;

        int sStart = componentSize;
        while( sStart < 2 * componentSize - 1 && raw[sStart] == 0 ) {
            sStart++;
        }
        int sLen = (2 * componentSize) - sStart;
        boolean sPad = (raw[sStart] & 0x80) != 0;

        int rEncLen = rLen + (rPad ? 1 : 0);
        int sEncLen = sLen + (sPad ? 1 : 0);
        int seqLen = 2 + rEncLen + 2 + sEncLen;

        // Only ES512 can need the long form: at most 2 + 67 + 2 + 67 = 138 bytes, written as 0x81
        // plus one length byte. ES256 peaks at 70, ES384 at 102.
        boolean longForm = seqLen >= 128;
        byte[] der = new byte[(longForm ? 3 : 2) + seqLen];
        int pos = 0;
        der[pos++] = 0x30;
        if( longForm ) {
            der[pos++] = (byte)0x81;
        }
        der[pos++] = (byte)seqLen;

        der[pos++] = 0x02;
        der[pos++] = (byte)rEncLen;
        if( rPad ) {
            der[pos++] = 0x00;
        }
        System.arraycopy( raw, rStart, der, pos, rLen );
        pos += rLen;

        der[pos++] = 0x02;
        der[pos++] = (byte)sEncLen;
        if( sPad ) {
            der[pos++] = 0x00;
        }
        System.arraycopy( raw, sStart, der, pos, sLen );

        return der;
    }

    /**
     * Converts a DER-encoded ECDSA signature to the raw (IEEE P1363) format used in JWT.
     *
     * @param der       the DER-encoded signature
     * @param componentSize byte length of each r/s component (32 for ES256, 48 for ES384, 66 for ES512)
     * @return the raw signature of {@code 2 * componentSize} bytes
     */
    private static byte[] derToRaw( byte[] der, int componentSize ) {
        byte[] raw = new byte[2 * componentSize];
        int pos = 2; // skip SEQUENCE tag + length (short form assumed)
        // A long-form length is skipped as one extra byte, as written by 0x81.
        if( (der[1] & 0x80) != 0 ) {
            pos++; // long length form
        }

        pos++; // skip 0x02 (INTEGER tag for r)
        // INTEGER lengths are read as one short-form byte, enough here since they are at most
        // componentSize + 1 = 67.
        int rLen = der[pos++] & 0xFF;
        int rPad = componentSize - rLen;
        // A longer INTEGER carries a 0x00 sign byte, and the surplus leading bytes are skipped: 33
        // bytes for ES256 skip one and copy 32. A shorter one is right-aligned on zeros from
        // allocation: 31 bytes land at offset 1.
        if( rPad < 0 ) {
            pos -= rPad;
            rLen += rPad;
            rPad = 0;
        }
        System.arraycopy( der, pos, raw, rPad, rLen );
        pos += rLen;

        pos++; // skip 0x02 (INTEGER tag for s)
        int sLen = der[pos++] & 0xFF;
        int sPad = componentSize - sLen;
        if( sPad < 0 ) {
            pos -= sPad;
            sLen += sPad;
            sPad = 0;
        }
        System.arraycopy( der, pos, raw, componentSize + sPad, sLen );

        return raw;
    }
}
