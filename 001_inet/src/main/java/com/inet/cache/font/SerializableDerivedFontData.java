package com.inet.cache.font;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.PersistenceKey;
import com.inet.classloader.ObjectStreams;
import com.inet.lib.io.FastByteArrayInputStream;

import java.awt.font.TextAttribute;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents all the data of a {@link java.awt.Font} instance that is derived from a general
 * {@link java.awt.Font} instance.
 */
@JsonData
public class SerializableDerivedFontData implements InetSerializable<SerializableDerivedFontData, DerivedFontDataSerializer>, MemorySize, Externalizable {

    /**
     * One shared instance serves all objects; the serializer holds no fields.
     */
    private static final DerivedFontDataSerializer DERIVED_FONT_DATA_SERIALIZER = new DerivedFontDataSerializer();

    private PersistenceKey                  generalFontKey;

    private HashMap<TextAttribute, Object>  attributes;

    public SerializableDerivedFontData( PersistenceKey generalFontKey,
                                        HashMap<TextAttribute, Object> attributes ) {
        this.generalFontKey = generalFontKey;
        // A null map becomes an empty map and non-Serializable values are dropped, so attributes
        // is never null after this constructor.
        this.attributes = convertToSerializableMapOfAttributes( attributes );
    }

    /**
     * Constructor for the deserialization with {@link Externalizable}.
     */
    public SerializableDerivedFontData() {
    }

    /**
     * Retrieve the key of the general font.
     *
     * @return key for the Cache
     */
    public PersistenceKey getGeneralFontPersistenceKey() {
        return generalFontKey;
    }

    /**
     * Return information about the attributes of the font.
     *
     * @return attribute information
     */
    public HashMap<TextAttribute, Object> getFontAttributes() {
        return attributes;
    }

    /**
     * Convert the given attributes into a version that is only composed of {@link Serializable} values. This means,
     * any pair that contains a value that does not inherit from {@link Serializable} will be omitted.
     *
     * @param attributesMap to process
     * @return map that only contains {@link Serializable} objects
     */
    public static HashMap<TextAttribute, Object> convertToSerializableMapOfAttributes( HashMap<TextAttribute, Object> attributesMap ) {
        // default case, handle null as empty HashMap
        if( attributesMap == null ) {
            return new HashMap<>();
        }
        // first check if all objects are serializable
        if( attributesMap.values().stream().allMatch( obj -> obj instanceof Serializable ) ) {
            // Returns the caller's own map instance, so later changes to it show up here. Only the
            // filtered case builds a new map.
            return attributesMap;
        }
        // if not, collect and return only the serializable ones
        HashMap<TextAttribute, Object> resultingMap = new HashMap<>();
        for( Map.Entry<TextAttribute, Object> entry : attributesMap.entrySet() ) {
            if( entry.getValue() instanceof Serializable ) {
                resultingMap.put( entry.getKey(), entry.getValue() );
            }
        }
        return resultingMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DerivedFontDataSerializer getSerializer() {
        return DERIVED_FONT_DATA_SERIALIZER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( attributes == null ) ? 0 : attributes.hashCode() );
        result = prime * result + ( ( generalFontKey == null ) ? 0 : generalFontKey.hashCode() );
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) return true;
        if( obj == null ) return false;
        if( getClass() != obj.getClass() ) return false;
        SerializableDerivedFontData other = (SerializableDerivedFontData)obj;


        if( attributes == null ) {
            if( other.attributes != null ) return false;
        } else if( !attributes.equals( other.attributes ) ) return false;

        if( generalFontKey == null ) {
            if( other.generalFontKey != null ) return false;
        } else if( !generalFontKey.equals( other.generalFontKey ) ) return false;

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings( "unchecked" )
    @Override
    public void readExternal( ObjectInput knownInput ) throws IOException, ClassNotFoundException {
        // restore persistence key
        int pkLength = knownInput.readInt();
        byte[] pkBytes = new byte[pkLength];
        // readFully throws EOFException if the stream ends before the length given in the prefix.
        knownInput.readFully( pkBytes, 0, pkLength );
        String keyValue = new String( pkBytes, StandardCharsets.UTF_8 );
        // restore relevant font attributes
        int binaryFontAttributesLength = knownInput.readInt();
        byte[] serializedFontAttributes = new byte[binaryFontAttributesLength];
        knownInput.readFully( serializedFontAttributes, 0, binaryFontAttributesLength );

        try( FastByteArrayInputStream fbais = new FastByteArrayInputStream( serializedFontAttributes );
            ObjectInputStream ois = new ObjectStreams.CacheObjectInputStream( fbais ); ) {
            attributes = (HashMap<TextAttribute, Object>)ois.readObject();
            // The key is set only after the attributes were read. create lowercases and validates
            // it.
            generalFontKey = PersistenceKey.create( keyValue );
        } catch( ClassNotFoundException e ) {
            // should never happen
            throw new IOException( e );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void writeExternal( ObjectOutput knownOutput ) throws IOException {
        // write persistence key so that the match to the correct derived font data is done easier later
        byte[] pks = getGeneralFontPersistenceKey().keyValue().getBytes( StandardCharsets.UTF_8 );
        // Same layout as DerivedFontDataSerializer.write: key length and bytes, then attribute
        // length and bytes.
        knownOutput.writeInt( pks.length );
        knownOutput.write( pks );
        // serialize a hashmap with the needed attributes
        try( ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream( baos );) {
            oos.writeObject( getFontAttributes() );
            byte[] attributes = baos.toByteArray();
            knownOutput.writeInt( attributes.length );
            knownOutput.write( attributes );
        }
        knownOutput.flush();     
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSizeInMemory() {
        // Estimate of 48 for the map plus 48 per entry, plus 2 bytes per key char and 32 for the
        // key. For example, 3 attributes and a 10 char key give 48 + 144 + 52 = 244. attributes
        // must be set; an instance from the no-arg constructor fails here until readExternal has
        // run.
        long size = 32+16 /* HashMap */;
        size += attributes.size() * ( 32+16 );
        if(generalFontKey != null) {
            size +=  generalFontKey.keyValue().length()*2 + 32;
        }
        return size;
    }
}
