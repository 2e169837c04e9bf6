/*
 * Adds little-endian short and int reads to DataInputStream, whose own readShort and readInt stay
 * big-endian. Bytes are assembled low byte first, so 0x34 followed by 0x12 gives 0x1234.
 */
package com.inet.lib.ico;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends DataInputStream {

    public LittleEndianInputStream( InputStream in ) {
        super( in );
    }

    public short readLeShort() throws IOException {
        int byte0 = read();
        int byte1 = read();
        if( byte1 < 0 ) {
            throw new EOFException();
        }
        return (short)( ( byte1 << 8 ) + ( byte0 << 0 ) );
    }

    public int readLeInt() throws IOException {
        int byte0 = read();
        int byte1 = read();
        int byte2 = read();
        int byte3 = read();
        // The end of the stream is detected from the last byte read, which is negative once the
        // stream is exhausted.
        if( byte3 < 0 ) {
            throw new EOFException();
        }
        return ( byte3 << 24 ) + ( byte2 << 16 ) + ( byte1 << 8 ) + ( byte0 << 0 );
    }
}
