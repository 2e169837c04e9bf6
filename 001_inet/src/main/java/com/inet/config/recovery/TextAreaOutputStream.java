/*
 * Sends bytes written to the stream into a JTextArea while keeping at most a set number of lines.
 * Each write decodes its chunk as UTF-8 text and queues it in a LineBuffer. The buffer applies all
 * queued chunks on the AWT event thread in one batch and removes the oldest lines from the top
 * once the limit is reached. After close, later writes are ignored.
 */
package com.inet.config.recovery;

import java.awt.EventQueue;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JTextArea;

/**
 * Creates an OutputStream from a JTextArea
 */
public class TextAreaOutputStream extends OutputStream
{

    /**
     * Reused buffer for write(int); the synchronized write methods keep concurrent callers from
     * overwriting it.
     */
    private byte[] singleByte;
    private LineBuffer lineBuffer;

    /**
     * @param pTextArea The JTextArea to which a TextAreaOutputStream should be attached
     * @param pMaxLines The maximum number of lines in the JTextArea, must be positive
     */
    public TextAreaOutputStream( JTextArea pTextArea, int pMaxLines )
    {
        if( pMaxLines < 1 )
        {
            throw new IllegalArgumentException( "TextAreaOutputStream maximum lines must be positive (value=" + pMaxLines + ")" );
        }
        singleByte = new byte[1];
        lineBuffer = new LineBuffer( pTextArea, pMaxLines );
    }

    @Override
    public synchronized void close()
    {
        // Dropping the buffer turns every later write into a no-op, while chunks already queued
        // are still shown.
        lineBuffer = null;
    }

    @Override
    public synchronized void flush()
    {
    }

    @Override
    public synchronized void write( int val )
    {
        singleByte[0] = (byte)val;
        this.write( singleByte, 0, 1 );
    }

    @Override
    public synchronized void write( byte[] ba )
    {
        this.write( ba, 0, ba.length );
    }

    @Override
    public synchronized void write( byte[] ba, int str, int len )
    {
        if( lineBuffer != null )
        {
            String stringToBeWritten = new String( ba, str, len, StandardCharsets.UTF_8 );
            lineBuffer.append( stringToBeWritten );
        }
    }

    /**
     * Shared between writer threads and the event thread, so both append and run synchronize on
     * the buffer.
     */
    static class LineBuffer implements Runnable
    {
        private final JTextArea textArea;
        private final int maxLines;
        /**
         * Character lengths of the completed lines now in the text area, oldest first; these are
         * used to cut the top line.
         */
        private final LinkedList<Integer> lineLengths;
        private final List<String> pendingChunks;
        private int currentLineLength;
        /**
         * True while no run is queued, so many appends between two runs cause only a single
         * invokeLater.
         */
        private boolean scheduled;

        private static final String LINE_SEPARATOR = System.getProperty( "line.separator", "\n" );

        LineBuffer( final JTextArea textArea, final int maxLines )
        {
            this.textArea = textArea;
            this.maxLines = maxLines;
            this.lineLengths = new LinkedList<>();
            this.pendingChunks = new ArrayList<>();
            this.currentLineLength = 0;
            this.scheduled = true;
        }

        synchronized void append( final String stringToBeWritten )
        {
            pendingChunks.add( stringToBeWritten );
            if( scheduled )
            {
                scheduled = false;
                EventQueue.invokeLater( this );
            }
        }

        @Override
        public synchronized void run()
        {
            for( String s : pendingChunks )
            {
                currentLineLength += s.length();
                if( s.endsWith( "\n" ) || s.endsWith( LINE_SEPARATOR ) )
                {
                    // Example with maxLines 2: after "a\n" and "bb\n" the stored lengths are 2 and
                    // 3. A third line "c\n" first removes the 2 leading characters, leaving
                    // lengths 3 and 2.
                    if( lineLengths.size() >= maxLines )
                    {
                        textArea.replaceRange( "", 0, lineLengths.removeFirst().intValue() );
                    }
                    lineLengths.addLast( currentLineLength );
                    currentLineLength = 0;
                }
                textArea.append( s );
            }
            pendingChunks.clear();
            // Reset so the next append schedules a new run on the event thread.
            scheduled = true;
        }
    }
}
