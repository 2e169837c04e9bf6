package com.inet.lib.json;

import com.inet.lib.io.UTF8StreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Encode data for private streams
 */
public class EncodedWriter extends Writer
{
  /**
   * The writer
   */
  private final Writer target;

  /**
   * The encoding key
   */
  private int key = 71;

  /**
   * a tmp buffer to buffer the data for old type of encoding
   */
  private StringBuilder oldBuffer;

  /**
   * Creates a new instance of <code>EncodedWriter</code>.
   * 
   * @param target a Writer
   */
  public EncodedWriter( Writer target )
  {
    this.target = target;
  }

  /**
   * Creates a new instance of <code>EncodedWriter</code>.
   * 
   * @param stream an OutputStream
   */
  public EncodedWriter( OutputStream stream )
  {
    this( new UTF8StreamWriter( stream ) );
  }

  /**
   * Creates a new instance of <code>EncodedWriter</code>.
   * 
   * @param stream an OutputStream
   * @param oldEncode If true, the old encoding method is used
   */
  @Deprecated
  public EncodedWriter( OutputStream stream, boolean oldEncode )
  {
    this( stream );
    if( oldEncode )
    {
      // Only this constructor enables the old format, and then nothing reaches the target until
      // flush() or close().
      oldBuffer = new StringBuilder();
    }
  }

  @Override
  public void write( int c ) throws IOException
  {
    if( oldBuffer != null )
    {
      oldBuffer.append( (char)c );
    }
    else
    {
      // Each char is XORed with the previous plain char's low byte, and the first key is 71.
      // Example: "ab" is written as 38 (97^71) then 3 (98^97). EncodedReader uses the decoded char
      // as its next key, so both sides stay in step.
      target.write( c ^ key );
      key = c & 0xff;
    }
  }

  @Override
  public void write( char[] cbuf, int off, int len ) throws IOException
  {
    if( oldBuffer != null )
    {
      oldBuffer.append( cbuf, off, len );
    }
    else
    {
      for( int i = 0; i < len; i++ )
      {
        // Each char goes through write(int) so the key chain carries across calls.
        write( cbuf[off + i] );
      }
    }
  }

  @Override
  public void flush() throws IOException
  {
    if( oldBuffer != null )
    {
      // old format with reversed data and each character increased by 1
      for( int i = oldBuffer.length() - 1; i >= 0; i-- )
      {
        // This mirrors EncodedReader's '~' branch: reversed order and +1 here, reversed order and
        // -1 there.
        target.write( (char)(oldBuffer.charAt( i ) + 1) );
      }
    }
    target.flush();
  }

  @Override
  public void close() throws IOException
  {
    // Flushing first writes any old-format buffer before the target is closed.
    flush();
    target.close();
  }
}
