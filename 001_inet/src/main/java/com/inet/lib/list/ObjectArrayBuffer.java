package com.inet.lib.list;

/**
 * A special buffer to read a data streams. (no memory layer)
 */
public class ObjectArrayBuffer {

    /**
     * The buffered rows.
     */
    final private Object[][] rows;

    final private int maximumSize;

    private int firstRow; // 0;

    /**
     * Starts at -1 so that the first addElement writes row 0.
     */
    private int lastRow = -1;

    /**
     * Constructor
     * @param bufferSize the buffer size
     */
    public ObjectArrayBuffer( final int bufferSize ) {
        maximumSize = bufferSize;
        rows = new Object[bufferSize][];
    }

    /**
     * Check for empty.
     * @return true, if the buffer is empty
     */
    public final boolean isEmpty() {
        return lastRow < firstRow;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append( '(' );

        for( int i = firstRow; i <= lastRow; i++ ) {
            if( i > 0 ) {
                sb.append( ',' ).append( ' ' );
            }
            Object val = rows[slotIndex( i )];
            sb.append( val );
        }
        sb.append( ')' );
        return sb.toString();

    }

    /**
     * Get a row of the buffer at an index.
     * @param i the entry index
     * @return the row of the buffer
     * @throws ArrayIndexOutOfBoundsException
     */
    public final Object[] elementAt( final int i ) {
        // Valid indices run from firstRow through lastRow inclusive.
        if( i < firstRow || i > lastRow ) {
            throw new ArrayIndexOutOfBoundsException( i );
        }
        return rows[slotIndex( i )];
    }

    /**
     * Convert an index to index into buffer array.
     * 
     * @param index the index
     * @return the index for the inner buffer
     */
    private final int slotIndex( int index ) {
        // Row indices grow without bound; this maps them onto the array as index modulo
        // maximumSize, e.g. 23 with size 10 gives slot 3. bufferSize must be at least 1.
        return index - (index / maximumSize * maximumSize);
    }

    /**
     * Not thread save function to add a row into the buffer.
     * @param row the new buffer row
     */
    public void addElement( Object[] row ) {
        rows[slotIndex( ++lastRow )] = row;
        // lastRow != 0 skips the first row, where both indices are 0. Otherwise a match means the
        // oldest row was just overwritten, so firstRow moves on: with size 3, adding row 3 reuses
        // slot 0 and firstRow becomes 1.
        if( slotIndex( firstRow ) == slotIndex( lastRow ) && lastRow != 0 ) {
            firstRow++;
        }
    }

    /**
     * Get the first index in the buffer.
     * @return the first index in buffer
     */
    public final int getFirstRow() {
        return firstRow;
    }

    /**
     * Get the last row index in the buffer.
     * @return the last index in buffer
     */
    public final int getLastRow() {
        return lastRow;
    }

    /**
     * Get the current size of the buffer.
     * @return the buffer size
     */
    public final int size() {
        return lastRow - firstRow + 1;
    }

    /**
     * Get the maximal supported size of the buffer.
     * @return the buffer size
     */
    public final int getMaximumSize() {
        return maximumSize;
    }
}
