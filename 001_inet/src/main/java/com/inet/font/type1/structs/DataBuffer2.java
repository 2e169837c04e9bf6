/*
 * Wraps a font file's bytes with one read cursor: callers seek to an offset, then read big-endian
 * unsigned integers or packed decimal reals, and each read moves the cursor past the bytes it
 * used.
 */
package com.inet.font.type1.structs;

import java.io.EOFException;

/**
 * stores data of the font file as a sequence of bytes that can be read
 */
public class DataBuffer2 {

  private byte[] data;
  private int    pos;



  public DataBuffer2( byte[] data ) {
    this.data = data;
  }

  void seek( int pos ) {
    if( pos > data.length ) {
      throw new IndexOutOfBoundsException( "Index " + pos + " is greater then the array length: " + data.length );
    }
    this.pos = pos;
  }

  byte readByte() throws EOFException {
    if( pos >= data.length ) {
      throw new EOFException();
    }
    return (byte) (data[pos++] & 0xFF);
  }

  /**
   * The bytes are combined most significant first, so reading 2 bytes over 0x01 0x02 yields 258.
   * The bounds check runs before any byte is taken, so a short buffer leaves the cursor where it
   * was.
   */
  int readUnsigned( int sizeInBytes ) throws EOFException {
    int r = 0;
    if( data.length < sizeInBytes + pos ) {
      throw new EOFException();
    }
    for( int i = 0; i < sizeInBytes; i++ ) {
      r = (r << 8) | (data[pos++] & 0xFF);
    }
    return r;
  }

  /**
   * @return float point value
   */
  double readReal() {
    double r1 = 0;
    boolean neg = false;
    int expSign = 0;
    int r2 = 0;
    float r2Part = 1f;
    // Each byte holds two nibbles, and the high one is handled first. Shifting the byte left by
    // four and or-ing 0x0d turns it into 0xdd once both nibbles are used, which makes the loop
    // read the next byte. For example, 0x1a 0x5f gives digit 1, a decimal point, digit 5, and then
    // nibble 15 ends the loop, so the result is 1.5.
    byte b = data[pos++];
    do {
      if( b == (byte) 0xdd ) {
        b = data[pos++];
      }

      int v = (b >> 4) & 0xF;

      b = (byte) (b << 4 | 0x0d);

      if( v < 10 ) {
        if( expSign != 0 )
          r2 = (r2 * 10) + v;
        else if( r2Part == 1 )
          r1 = (r1 * 10) + v;
        else {
          r1 += v * r2Part;
          r2Part = r2Part / 10f;
        }
      } else if( v == 10 ) {
        // decimal point
        r2Part = 0.1f;
      } else if( v == 11 )
        expSign = 1;
      else if( v == 12 )
        expSign = -1;
      else if( v == 14 ) {
        neg = true;
      } else {
        break;
      }
    } while( true );

    return (neg ? -1 : 1) * r1 * Math.pow( 10, r2 * expSign );
  }

  int getPosition() {
    return pos;
  }

  void skip( int count ) {
    pos += count;
  }

  byte[] getBuffer() {
    return data;
  }

  int size() {
    return data.length;
  }
}
