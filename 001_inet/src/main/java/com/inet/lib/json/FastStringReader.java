package com.inet.lib.json;

import java.io.Reader;

import javax.annotation.Nonnull;

/**
 * This class should only be used if the existing String e.g. as method parameter exists and should be parsed. If it is
 * necessary to store the String object please use the StringReader. <br/>
 * This class has the advantage that the input String is not cloned like other Reader.
 */
public class FastStringReader extends Reader
{

    /**
     * The input string.
     */
    private final String text;

    /**
     * Length of the input string. Prevent calling the {@link String#length()} function;
     */
    private final int length;

    /**
     * Current index in the text
     */
    private int position;

    /**
     * Creates a new string reader.
     *
     * @param text String providing the character stream. It should not be null. If this String object is modified, the
     *            behaviour is unspecified.
     */
    public FastStringReader( @Nonnull String text )
    {
        this.text = text;
        this.length = text.length();
    }

    /**
     * Read characters into a portion of an array.
     * 
     * @param cbuf Destination buffer
     * @param off Offset at which to start writing characters
     * @param len Maximum number of characters to read
     * @return The number of characters read, or -1 if the end of the stream has already been reached
     */
    @Override
    public int read( char cbuf[], int off, int len )
    {
        if( length <= position )
        {
            return -1;
        }
        // With len 0 and text left, this returns 0, not -1.
        int n = Math.min( length - position, len );
        text.getChars( position, position + n, cbuf, off );
        position += n;
        return n;
    }

    /**
     * Read a single character. At the end of the text the position is still advanced.
     *
     * @return The character read, or -1 at the end of the text
     */
    @Override
    public int read()
    {
        if( length <= position )
        {
            // Advancing past the end keeps read and back balanced. After a -1, back() returns to
            // the end, not to the last character.
            position++;
            return -1;
        }
        return text.charAt( position++ );
    }

    /**
     * Close the stream.
     */
    @Override
    public void close()
    {
        // Later reads return -1. The text stays referenced.
        position = length;
    }

    /**
     * Step back one character.
     */
    public void back()
    {
        if( position <= 0 )
        {
            throw new IndexOutOfBoundsException();
        }
        position--;
    }

    public int getIndexPosition()
    {
        return position;
    }

    public void setIndexPosition( int newPosition )
    {
        // Positions beyond the end are accepted, and reads there return -1.
        if( newPosition < 0 )
        {
            throw new IndexOutOfBoundsException();
        }
        position = newPosition;
    }
}
