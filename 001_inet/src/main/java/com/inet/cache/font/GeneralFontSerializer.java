/*
 * Turns a general font into bytes and back for the persistence cache. Write emits a four-byte
 * length and the raw font bytes, then a four-byte length and the UTF-8 key bytes; read consumes
 * the same fields in the same order to rebuild the font.
 */
package com.inet.cache.font;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;

import java.awt.FontFormatException;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Serializer for instances of {@link SerializableGeneralFont}. This can be used to cache the Font file itself with
 * information about how to load the Font file.
 */
@JsonData
public class GeneralFontSerializer implements InetSerializer<SerializableGeneralFont, GeneralFontSerializer> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( final OutputStream out, final SerializableGeneralFont serializable ) throws IOException {
        DataOutputStream dos = new DataOutputStream( out );
        byte[] fontData = serializable.getFontData();
        String keyValue = serializable.getPersistenceKey().keyValue();
        // The font bytes come first, so read must consume them before the key; changing this order
        // without changing read makes stored entries unreadable.
        dos.writeInt( fontData.length );
        dos.write( fontData );
        byte[] pks = keyValue.getBytes( StandardCharsets.UTF_8 );
        dos.writeInt( pks.length );
        dos.write( pks );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableGeneralFont read( final InputStream in ) throws IOException {
        // load font data
        DataInputStream dis = new DataInputStream( in );
        int fontDataLength = dis.readInt();
        byte[] fontData = new byte[fontDataLength];
        int offset = 0, remaining = fontDataLength, readBytes;
        // Copies at most 4096 bytes per call until remaining reaches zero, where a zero-length
        // read returns 0 and ends the loop; a -1 at end of stream also ends it. For example, 10000
        // bytes take calls of 4096, 4096 and 1808.
        while( ( readBytes = dis.read( fontData, offset, Math.min( remaining, 4096 ) ) ) > 0){
            offset += readBytes;
            remaining -= readBytes;
        }
        // load persistence key of the general font
        int pkLength = dis.readInt();
        byte[] pkBytes = new byte[pkLength];
        dis.readFully( pkBytes, 0, pkLength );
        String keyValue = new String( pkBytes, StandardCharsets.UTF_8 );

        try {
            // PersistenceKey.create checks the stored key again for length and name rules, and the
            // constructor parses the bytes as TrueType once more.
            return new SerializableGeneralFont( fontData, PersistenceKey.create( keyValue ) );
        } catch( FontFormatException e ) {
            // should never happen
            throw new IOException( e );
        }
    }

}
