package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Decode encoded data
 */
public class EncodedReader extends Reader
{

  /**
   * The underlying reader
   */
  private Reader source;

  /**
   * The encoding key
   */
  private int key;

  /**
   * Flag if reading of data was started
   */
  private boolean started;

  /**
   * Flag if old encoding was used
   */
  private boolean oldDecoding;

  /**
   * Creates a new instance of <code>EncodedReader</code>.
   * 
   * @param source the Reader
   */
  public EncodedReader( Reader source )
  {
    this.source = source;
  }

  /**
   * Creates a new instance of <code>EncodedReader</code>.
   * 
   * @param in the InputStream
   */
  public EncodedReader( InputStream in )
  {
    this( new UTF8StreamReader( in ) );
  }

  @Override
  public int read() throws IOException
  {
    if( !started )
    {
      // Reader.read() reads through read(char[], int, int), so a first single-char read still goes
      // through the header detection there.
      return super.read(); // start read of the stream
    }
    if( oldDecoding )
    {
      return source.read();
    }
    else
    {
      int in = source.read();
      if( in < 0 )
      {
        return -1;
      }
      // This is the same rule as the bulk read: the decoded char, cut to its low byte, is the key
      // for the next char.
      char ch = (char)(key = (char)(in ^ key));
      key &= 0xff;
      return ch;
    }
  }

  @Override
  public int read( char[] cbuf, int off, int len ) throws IOException
  {
    int i = 0;
    if( !started )
    {
      // header of stream
      if( len == 0 )
      {
        return 0;
      }
      started = true;
      int in = source.read();
      if( in < 0 )
      {
        return -1;
      }
      // The first char selects the format for the whole stream and is checked only once.
      switch( in )
      {
        // Data starting with '{' or '[' is passed through unchanged.
        case 0x7b: // old format
        case 0x5b: // old format
          oldDecoding = true;
          cbuf[off] = (char)in;
          return source.read( cbuf, off + 1, len - 1 ) + 1;
        // This is the reverse of EncodedWriter.flush: the rest of the stream is read into memory,
        // reversed, and each char lowered by 1. The leading '~' is part of the data, so written
        // "{}" becomes "~|", which decodes back to "{}".
        case 0x7e: // old format
          oldDecoding = true;
          StringBuilder sb = new StringBuilder();
          sb.append( (char)in );
          char[] buffer = new char[1024];
          int size;
          while( (size = source.read( buffer )) > 0 )
          {
            sb.append( buffer, 0, size );
          }
          char[] decodedData = new char[sb.length()];
          int pos = 0;
          for( int index = decodedData.length - 1; index >= 0; index-- )
          {
            decodedData[pos++] = (char)(sb.charAt( index ) - 1);
          }
          source.close();
          // The decoded text replaces the source, so the read below and all later reads are served
          // from memory.
          source = new FastStringReader( String.valueOf( decodedData ) );
          break;
        default: // new format with unknown first character
          // Example: with key 71, an encoded 38 decodes to 97 ('a'), and 97 becomes the next key.
          key = 71;
          oldDecoding = false;
          char ch = (char)(in ^ key);
          cbuf[off + 0] = ch;
          key = ch;
          key &= 0xff;
          i++;
      }
    }
    if( oldDecoding )
    {
      return source.read( cbuf, off, len );
    }

    // i starts at 1 when the header char was already stored at cbuf[off].
    for( ; i < len; i++ )
    {
      int in = source.read();
      if( in < 0 )
      {
        // A partial count is returned at end of data; -1 comes only when nothing was decoded in
        // this call.
        return i == 0 ? -1 : i;
      }
      char ch = (char)(in ^ key);
      cbuf[off + i] = ch;
      key = ch;
      key &= 0xff;
    }
    return i;

  }

  @Override
  public void close() throws IOException
  {
    source.close();
  }

  /**
   * Get the encoding state of the data stream.
   * 
   * @return true, if old decoding.
   * @throws IllegalStateException If reading of the first byte was not done
   */
  public boolean isOldDecoding() throws IllegalStateException
  {
    // The format is known only after the first read.
    if( !started )
    {
      throw new IllegalStateException( "No data read" );
    }
    return oldDecoding;
  }

}
