/*
 * Turns a SerializableImage into a byte stream and back, with read taking the fields in exactly
 * the order write puts them: key, format, length, bytes.
 */
package com.inet.cache.image;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serializer for instances of {@link SerializableImage}. It writes the persistence key, the original format and the
 * raw image data. An empty string stands for a missing key or format.
 */
@JsonData
public class ImageSerializer implements InetSerializer<SerializableImage, ImageSerializer> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( final OutputStream out, final SerializableImage image ) throws IOException {
        DataOutputStream dos = new DataOutputStream( out );
        PersistenceKey key = image.getPersistenceKey();
        // writeUTF prefixes the string with a two byte length, so read can take it back with
        // readUTF.
        dos.writeUTF( key == null ? "" : key.keyValue() );
        String format = image.getOriginalFormat();
        dos.writeUTF( format == null ? "" : format );
        byte[] rawData = image.getRawData();
        // A four byte count comes before the bytes; for example, 1000 bytes of image data take 4 +
        // 1000 bytes here.
        dos.writeInt( rawData.length );
        dos.write( rawData );
        // Flushes the caller's stream but does not close it, so the caller still owns it.
        dos.flush();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SerializableImage read( final InputStream in ) throws IOException {
        DataInputStream dis = new DataInputStream( in );
        String key = dis.readUTF();
        String format = dis.readUTF();
        byte[] rawData = new byte[dis.readInt()];
        // readFully blocks until all bytes arrive and throws EOFException if the stream ends
        // first.
        dis.readFully( rawData );
        return new SerializableImage( null, rawData, key.isEmpty() ? null : PersistenceKey.createFromDeserializedKey( key ),
                                      format.isEmpty() ? null : format );
    }
}
