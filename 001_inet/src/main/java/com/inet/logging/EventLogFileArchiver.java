/*
 * Parses event-log CSV data from a stream into rows, one at a time. The returned iterator drives
 * readRow, which splits a row at unquoted commas and ends it at an unquoted CR or LF. hasNext
 * reads one row ahead into the shared row array and marks it pending, and next hands that array
 * out and clears the mark. The same array is reused for every row, so a caller must copy a row
 * before asking for the next one.
 */
package com.inet.logging;

import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.UTF8StreamReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;

/**
 * Utilities to deal with EventLog files.
 *
 */
public abstract class EventLogFileArchiver extends FileArchiver
{

    /**
     * Create a iterator of the CSV file from an event log.
     *
     * @param inputStream the stream with CSV data.
     * @return a iterator of the row data.
     */
    public static Iterator<String[]> getEvents( @Nonnull InputStream inputStream )
    {
        /*
         * This is a simple CSV parser which allocates one StringBuilder per row and reuses the row array.
         */
        return new Iterator<String[]>()
        {

            // Shared row buffer: it starts with one cell and only grows, since putCell widens it
            // and nothing shrinks it.
            private String[] row = new String[1];

            private UTF8StreamReader reader = new UTF8StreamReader( new FastBufferedInputStream( inputStream ) );

            // True while a row read by hasNext has not yet been returned by next.
            private boolean hasPending;

            // Kept across calls because a CR ends the row before its LF is read; the LF then
            // arrives at the start of the next readRow.
            private boolean carriageReturnSeen;

            private boolean endOfStream;

            /**
             * Read the next row and set the row, return false if not more rows exists.
             *
             * @return true if a new row has found, false if no more rows exists.
             * @throws IOException thrown by reader
             */
            public boolean readRow() throws IOException
            {
                String[] tempRow = row;
                int columnNumber = 0;
                boolean isQuoted = false;
                UTF8StreamReader localReader = reader;
                StringBuilder builder = new StringBuilder();
                readLoop: while( true )
                {
                    int rI = localReader.read();
                    if( rI < 0 )
                    {
                        endOfStream = true;
                        break;
                    }
                    char c = (char)rI;
                    // the character is evaluated again after a closing quote
                    while( true )
                    {
                        switch( c )
                        {
                            case 0x0A : // line feed
                            {
                                if( !isQuoted )
                                {
                                    if( carriageReturnSeen )
                                    {
                                        // line feed after a carriage return
                                        carriageReturnSeen = false;
                                        // Re-evaluates the same LF with the flag cleared, so it
                                        // ends an empty row. That row returns false and hasNext
                                        // skips it, which makes CRLF count as one line break.
                                        continue;
                                    }
                                    break;
                                }
                                builder.append( c );
                                continue readLoop;
                            }
                            case 0x0D : // carriage return
                            {
                                if( !isQuoted )
                                {
                                    carriageReturnSeen = true;
                                    break;
                                }
                                builder.append( c );
                                continue readLoop;
                            }
                            case '"' :
                            {
                                if( isQuoted )
                                {
                                    rI = localReader.read();
                                    // At end of stream rI is -1, and the cast gives 0xFFFF, which
                                    // is not a quote, so the check below still sees the end.
                                    c = (char)rI;
                                    if( c == '"' )
                                    {
                                        // A doubled quote inside quotes is an escaped quote, so
                                        // "a""b" yields a"b.
                                        builder.append( c );
                                        continue readLoop;
                                    }
                                    isQuoted = false;
                                    if( rI < 0 )
                                    {
                                        endOfStream = true;
                                        break;
                                    }
                                    // The character after a closing quote is evaluated again by
                                    // the inner loop, as a separator, a line end or plain text.
                                    continue;
                                }
                                isQuoted = true;
                                // Text read before an opening quote is dropped, so x"ab" gives the
                                // cell ab.
                                builder.setLength( 0 );
                                continue readLoop;
                            }
                            case ',' :
                            {
                                if( isQuoted )
                                {
                                    builder.append( c );
                                    continue readLoop;
                                }
                                tempRow = putCell( tempRow, columnNumber++, builder.toString() );
                                builder.setLength( 0 );
                                continue readLoop;
                            }
                            default :
                            {
                                builder.append( c );
                                continue readLoop;
                            }
                        }
                        break;
                    }
                    break;
                }
                // A blank line or an empty stream has no cell and no text, so no row is produced;
                // a line holding only "" is skipped the same way.
                if( columnNumber == 0 && builder.length() == 0 )
                {
                    return false;
                }
                // The last cell has no trailing comma, so it is stored here; "a,b" stores a at the
                // comma and b here.
                tempRow = putCell( tempRow, columnNumber++, builder.toString() );
                row = tempRow;
                // Clears cells left over from a longer earlier row: after "a,b,c", the row "x"
                // gives ["x", "", ""].
                for( ; columnNumber < tempRow.length; columnNumber++ )
                {
                    tempRow[columnNumber] = "";
                }
                return true;
            }

            // Returns the array it stored into, which may be a new, longer copy, so callers must
            // keep the returned reference.
            private static String[] putCell( String[] row, int columnNumber, String value )
            {
                // increase the row if columnNumber > row length
                if( columnNumber >= row.length )
                {
                    row = Arrays.copyOf( row, columnNumber + 1 );
                }
                row[columnNumber] = value;
                return row;
            }

            @Override
            public boolean hasNext()
            {
                if( hasPending )
                {
                    return true;
                }
                try
                {
                    do
                    {
                        // A last line without a line break is returned with endOfStream already
                        // set, so the reader is only closed on the following call.
                        if( endOfStream )
                        {
                            reader.close();
                            return hasPending;
                        }
                    }
                    while( !readRow() );
                    hasPending = true;
                }
                catch( IOException ex )
                {
                    // A read failure is logged at debug level and ends iteration with hasNext
                    // returning false.
                    LogManager.getLogger( "Statistics" ).debug( ex );
                }
                return hasPending;
            }

            public String[] nextRow()
            {
                if( !hasNext() )
                {
                    throw new NoSuchElementException();
                }
                // Clearing the mark lets the next hasNext read the following row into the same
                // array.
                hasPending = false;
                return row;
            }

            @Override
            protected void finalize() throws Throwable
            {
                // Closes the reader when an iterator is dropped before reaching the end of the
                // stream.
                reader.close();
            }

            @Override
            public String[] next()
            {
                return nextRow();
            }
        };
    }
}
