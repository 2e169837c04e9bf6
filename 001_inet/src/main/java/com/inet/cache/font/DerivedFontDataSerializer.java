package com.inet.cache.font;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializer;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.io.FastByteArrayOutputStream;

import java.awt.font.TextAttribute;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Serializer for instances of {@link SerializableDerivedFontData}. This can be used to cache data of the Font class
 * except of the Information about how to load the Font file.
 */
@JsonData
public class DerivedFontDataSerializer implements InetSerializer<SerializableDerivedFontData, DerivedFontDataSerializer> {

    /**
     * {@inheritDoc}
     */
    @Override
    public void write( final OutputStream out, final SerializableDerivedFontData serializable ) throws IOException {
        // Layout: int length and UTF-8 key bytes, then int length and the Java-serialized
        // attribute HashMap. SerializableDerivedFontData.writeExternal writes the same layout.
        DataOutputStream dos = new DataOutputStream( out );
        // write persistence key so that the match to the correct derived font data is done easier later
        byte[] pks = serializable.getGeneralFontPersistenceKey().keyValue().getBytes( StandardCharsets.UTF_8 );
        // The length prefix lets the reader allocate an array of the exact size.
        dos.writeInt( pks.length );
        dos.write( pks );
        // serialize a hashmap with the needed attributes
        FastByteArrayOutputStream fbaos = new FastByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream( fbaos );
        oos.writeObject( serializable.getFontAttributes() );
        byte[] serializedFontAttributes = fbaos.toByteArray();
        dos.writeInt( serializedFontAttributes.length );
        dos.write( serializedFontAttributes );
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public SerializableDerivedFontData read( final InputStream in ) throws IOException {
        // restore persistence key
        DataInputStream dis = new DataInputStream( in );
        // Must read the fields in the same order as write: the key first, then the attributes.
        int pkLength = dis.readInt();
        byte[] pkBytes = new byte[pkLength];
        dis.readFully( pkBytes, 0, pkLength );
        String keyValue = new String( pkBytes, StandardCharsets.UTF_8 );
        // restore relevant font attributes
        int binaryFontAttributesLength = dis.readInt();
        byte[] serializedFontAttributes = new byte[binaryFontAttributesLength];
        dis.readFully( serializedFontAttributes, 0, binaryFontAttributesLength );
        try( FastByteArrayInputStream fbais = new FastByteArrayInputStream( serializedFontAttributes );
                ObjectInputStream ois = new ObjectStreams.CacheObjectInputStream( fbais ) ;) {
            HashMap<TextAttribute, Object> attributes = (HashMap<TextAttribute, Object>)ois.readObject();
            // The key is rebuilt through create, so it is lowercased and validated again. An
            // invalid key throws IllegalArgumentException, not IOException.
            return new SerializableDerivedFontData( PersistenceKey.create( keyValue ), attributes );
        } catch( ClassNotFoundException e ) {
            // should never happen
            throw new IOException( e );
        }
    }

}
