package com.inet.lib.list;

import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * Using this class allows storing and retrieving characters with a specific encoding.
 */
public class CharEncoding implements Serializable{

  /**
   * Open-addressed table keyed by code point. A slot is in use only when its values entry is
   * non-null, because unused keys default to 0.
   */
  private int[] keys;

  private byte[][] values;

  private int entryCount;

  private final transient Charset charset;

  private final String charsetName;

  /**
   * Creates a map for a specific encoding.
   * 
   * @param codepage the 'Charset' used for that encoding. See 'Charset.forName(String)'.
   * @throws UnsupportedCharsetException If the named charset is not supported.
   */
  public CharEncoding(String codepage) throws UnsupportedCharsetException{
    // A capacity of 63 gives a grow threshold of (int)(0.75 * 63) = 47 entries.
    keys = new int[63];
    values = new byte[63][];
    charset = Charset.forName(codepage);
    charsetName = charset.name();
    int c = 32;
    byte[] dest = " ".getBytes( charset );
    // The space character is encoded and cached up front.
    put( c, dest );
  }

  /**
   * Return the bytes for the character.
   * 
   * @param c key, the character
   * @return the byte sequence
   * @see java.util.Hashtable#get(Object)
   */
  public final byte[] get( int c ){
    // On a miss, the code point is encoded once and the bytes are cached. If encoding throws, null
    // is returned and nothing is cached.
    int index = c % keys.length;
    for( int i = 0; i < keys.length; i++ ){
      byte[] dest = values[index];
      if( keys[index] == c && dest != null ){
        return dest;
      }
      if( dest == null ){
        String s;
        if( c >= 0x10000 ){
          // encode a supplementary code point as surrogate pair
          int cp = c - 0x10000;
          // For example, 0x1F600 gives cp 0xF600, a high unit of 0xD83D and a low unit of 0xDE00.
          s = new String( new char[]{ (char)(0xd800 | (cp >> 10)), (char)(0xdc00 | cp & 0x3ff) } );
        }else{
          s = new String( new char[]{ (char)c } );
        }

        try{
          dest = s.getBytes( charset );
          // put may grow and rehash the table. The index is stale after that, but it is not used
          // again.
          put( c, dest );
          return dest;
        }catch( Throwable t ){
          return null;
        }
      }
      index = (index + 1) % keys.length;
    }
    return null;
  }

  private final void put( int key, byte[] obj ){
    if( entryCount >= (int)(0.75f*keys.length) ){
      grow();
    }
    int index = key % keys.length;
    for( int i = 0; i < keys.length; i++ ){
      if( values[index] == null ){
        keys[index] = key;
        values[index] = obj;
        entryCount++;
        return;
      }
      index = (index + 1) % keys.length;
    }
    // should never happen
  }

  private final void grow(){
    int[] oldKeys = keys;
    byte[][] oldValues = values;

    // For example, 63 becomes (126 | 15) = 127, so the capacity stays odd.
    int newCapacity = (keys.length*2)|15;
    entryCount = 0;
    keys = new int[newCapacity];
    values = new byte[newCapacity][];
    for( int i = 0; i < oldKeys.length; i++ ){
      int key = oldKeys[i];
      byte[] value = oldValues[i];
      if( value != null ) put( key, value );
    }
  }

  /**
   * Return the codepage the class encodes.
   * 
   * @return the 'Charset' name
   */
  public final String getCodepage(){
    return charset.name();
  }

  private Object readResolve(){
    return new CharEncoding( charsetName );
  }
}
