package com.inet.lib.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads an InputStream into a thread so clients can get the results.
 *
 */
public class StreamConsumer extends Thread
{

  public static final int TYPE_ERROR = 0;

  public static final int TYPE_STANDARD_OUT = 1;

  private InputStream stream;

  private int type;

  /**
   * StringBuffer is synchronized, so getStreamContents and clearStreamContents can be called from
   * another thread while run() is still appending.
   */
  private StringBuffer contents = new StringBuffer();

  private volatile boolean running;

  /**
   * Create a StreamConsumer
   * @param inputStream InputStream
   * @param type int
   */
  public StreamConsumer( InputStream inputStream, int type )
  {
    this( inputStream, type, "StreamConsumer" );
  }

  /**
   * Create a StreamConsumer
   *
   * @param inputStream InputStream
   * @param type int
   * @param threadName Name of the thread
   */
  public StreamConsumer( InputStream inputStream, int type, String threadName )
  {
    super( threadName );
    if( inputStream == null )
    {
      throw new IllegalArgumentException( "input stream may not be null" );
    }
    // Only TYPE_ERROR and TYPE_STANDARD_OUT are accepted. The value is kept for getType and does
    // not change how the stream is read.
    switch( type )
    {
      case TYPE_ERROR :
      case TYPE_STANDARD_OUT :
        break;
      default :
        throw new IllegalArgumentException( "illegal stream type!" );
    }
    this.stream = inputStream;
    this.type = type;
  }

  @Override
  public void run()
  {
    // The flag is set only once the thread runs, so isRunning() is false between construction and
    // start().
    running = true;
    try
    {
      InputStreamReader isr = new InputStreamReader( stream );
      BufferedReader br = new BufferedReader( isr );
      String line = null;
      while( (line = br.readLine()) != null )
      {
        // readLine strips line terminators, so a newline is appended after each line.
        contents.append( line ).append( '\n' );
      }
      running = false;
    }
    catch( IOException e )
    {
      // A read error ends the thread quietly, and the text read so far stays in contents.
      return;
    }
    finally
    {
      running = false;
    }
  }

  /**
   * Get the type of the stream
   * @return TYPE_ERROR or TYPE_STANDARD_OUT
   */
  public int getType()
  {
    return type;
  }

  /**
   * Get the contents of the stream
   * @return The stream contents
   */
  public String getStreamContents()
  {
    return contents.toString();
  }

  /**
   * Clear the stream contents so we don't eat up memory
   */
  public void clearStreamContents()
  {
    contents.setLength( 0 );
  }

  /**
   * Check if the stream is still being read
   */
  public boolean isRunning()
  {
    return running;
  }
}
