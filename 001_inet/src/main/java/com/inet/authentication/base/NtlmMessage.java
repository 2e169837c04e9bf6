package com.inet.authentication.base;

import com.inet.authentication.LoginProcessor;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Read-only parser for NTLM messages embedded in HTTP Authorization headers.
 */
public class NtlmMessage {

  private static final Charset UTF16LE_CHARSET = StandardCharsets.UTF_16LE;

  private static final byte[] NTLM_SIGNATURE = new byte[]{ (byte)'N', (byte)'T', (byte)'L', (byte)'M', (byte)'S',
                                                           (byte)'S', (byte)'P', (byte)0 };

  private final int type;

  private String user;

  private String domain;

  private String hostname;

  private NtlmMessage( int type ) {
    this.type = type;
  }

  /**
   * @return type of this message, see NTLMSSP_NEGOTIATE = 1, NTLMSSP_CHALLENGE = 2, NTLMSSP_AUTH = 3
   */
  public int getType() {
    return type;
  }

  /**
   * @return user in this message, only available for NTLMSSP_AUTH
   */
  public @Nullable String getUser() {
    return user;
  }

  /**
   * @return domain in this message
   */
  public String getDomain() {
    return domain;
  }

  /**
   * @return hostname in this message
   */
  public String getHostname() {
    return hostname;
  }

  /**
   * Parse the NTLM information from a HTTP authorization header.
   *
   * @param authorization HTTP authorization header
   * @return parsed message or null if authorization is no NTLM or the parsing fails.
   */
  public static @Nullable NtlmMessage parseAuthorizationHttpHeader( String authorization ) {
    if (authorization == null) {
      return null;
    }
    int index = authorization.indexOf( ' ' );
    if (index <= 0) {
      return null;
    }
    switch (authorization.substring( 0, index )) {
      case "NTLM":
      case "Negotiate":
        break;
      default:
        return null;
    }

    try {
      byte[] decoded = Base64.getDecoder().decode( authorization.substring( index + 1 ) );
      int signatureStart = indexOfSignature( decoded, NTLM_SIGNATURE );
      if (signatureStart < 0) {
        return null;
      }
      if (signatureStart > 0) {
        decoded = Arrays.copyOfRange( decoded, signatureStart, decoded.length );
      }
      return parseNtlmMessage( decoded );
    } catch (Throwable t) {
      // no ntlmmessage, e.g. a Kerberos token or something else non valid
      LoginProcessor.LOGGER.debug( t );
    }
    return null;
  }

  /**
   * Parse the message from a byte array.
   *
   * @param message message to parse, the type byte at offset 8 must be a known type
   * @return Parsed message or null if the type is unknown
   */
  public static @Nullable NtlmMessage parseNtlmMessage( @Nonnull byte[] message ) {
    int type = message[8];
    switch (type) {
      case 1:
        return parseNegotiateMessage( new NtlmMessage( type ), message );
      case 2:
        return parseChallengeMessage( new NtlmMessage( type ), message );
      case 3:
        return parseAuthenticateMessage( new NtlmMessage( type ), message );
      default:
        return null;
    }
  }

  /**
   * NEGOTIATE_MESSAGE
   */
  private static NtlmMessage parseNegotiateMessage( NtlmMessage result, byte[] data ) {
    int len = readUInt16( data, 16 );
    int offset = readUInt32( data, 20 );
    result.domain = new String( data, offset, len, StandardCharsets.ISO_8859_1 );

    len = readUInt16( data, 24 );
    offset = readUInt32( data, 28 );
    result.hostname = new String( data, offset, len, StandardCharsets.ISO_8859_1 );
    return result;
  }

  /**
   * CHALLENGE_MESSAGE, no fields are read.
   */
  private static NtlmMessage parseChallengeMessage( NtlmMessage result, byte[] data ) {
    return result;
  }

  /**
   * AUTHENTICATE_MESSAGE
   */
  private static NtlmMessage parseAuthenticateMessage( NtlmMessage result, byte[] data ) {
    int len = readUInt16( data, 28 );
    int offset = readUInt32( data, 32 );
    result.domain = readString( data, offset, len );

    len = readUInt16( data, 36 );
    offset = readUInt32( data, 40 );
    result.user = readString( data, offset, len );

    len = readUInt16( data, 44 );
    offset = readUInt32( data, 48 );
    result.hostname = readString( data, offset, len );
    return result;
  }

  /**
   * Reads an unsigned little-endian 16 bit value.
   *
   * @param data byte array
   * @param offset start offset
   * @return the value
   */
  private static int readUInt16( byte[] data, int offset ) {
    return (data[offset]&255) | (data[offset+1]&255)<<8;
  }

  private static int readUInt32( byte[] data, int offset ) {
    return (data[offset]&255) | (data[offset+1]&255)<<8 | (data[offset+2]&255)<<16 | (data[offset+3]&255)<<24;
  }

  private static @Nonnull String readString( byte[] data, int offset, int len ) {
    return new String( data, offset, len, UTF16LE_CHARSET ).replace( '\u0000', ' ' );
  }

  /**
   * Search the first start of the signature in an array.
   *
   * @param data byte-array to search the signature
   * @param signature signature byte-array
   * @return index of signature or -1 if not found
   */
  private static int indexOfSignature( byte[] data, byte[] signature ) {
    Loop:
    for (int start = 0; (start < (data.length - signature.length)); start++) {
      for (int i = 0; i < signature.length; i++) {
        if (data[start + i] != signature[i]) {
          continue Loop;
        }
      }
      return start;
    }
    return -1;
  }
}
