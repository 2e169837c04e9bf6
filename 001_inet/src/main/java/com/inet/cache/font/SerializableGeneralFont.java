/*
 * Wraps a TrueType font built from raw bytes together with the persistence key it is cached under.
 * The font can be stored with GeneralFontSerializer, or derived into SerializableDerivedFont
 * instances that keep the same bytes and key. Java serialization carries it through a proxy that
 * holds only the bytes and the key. Equality and the cached hash combine the Font state, the byte
 * contents and the key.
 */
package com.inet.cache.font;

import com.inet.annotations.JsonData;
import com.inet.cache.InetSerializable;
import com.inet.cache.MemorySize;
import com.inet.cache.PersistenceKey;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.font.TextAttribute;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.Arrays;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Object wraps a general {@link Font} instance created from binary font data with
 * {@code Font#createFont(int, java.io.InputStream)}.
 */
@JsonData
public class SerializableGeneralFont extends Font implements InetSerializable<SerializableGeneralFont, GeneralFontSerializer>, MemorySize, Serializable {

    private static final GeneralFontSerializer GENERAL_FONT_SERIALIZER = new GeneralFontSerializer();

    private final byte[]                    fontData;

    /**
     * Filled lazily by hashCode. It is transient because an instance read back through the proxy
     * is rebuilt by the constructor and starts with null.
     */
    private transient Integer hashCode;

    private final @Nonnull PersistenceKey                  persistenceKey;

    /**
     * Constructor that receives the binary represented {@link Font} and its persistence key.
     *
     * @param fontData the binary TrueType font data
     * @param persistenceKey the key of this font
     * @throws FontFormatException not a Font file
     * @throws IOException error at processing binary data
     */
    public SerializableGeneralFont( final @Nonnull byte[] fontData, final @Nonnull PersistenceKey persistenceKey ) throws FontFormatException,
                                                                                                                          IOException {
        // Font.createFont parses the bytes here, so invalid data fails construction with
        // FontFormatException before any field is set. The given array reference is stored as is,
        // not copied.
        super( Font.createFont( Font.TRUETYPE_FONT, new ByteArrayInputStream( fontData ) ) );
        this.fontData = fontData;
        this.persistenceKey = persistenceKey;
    }

    public @Nonnull byte[] getFontData() {
        return fontData;
    }

    /**
     * @return persistence key of this font
     */
    public @Nonnull PersistenceKey getPersistenceKey() {
        return persistenceKey;
    }

    public SerializableDerivedFont deriveSerializableFont( HashMap<TextAttribute, Object> attributes ) {
        // The derived font shares this font's bytes and key, so it can be rebuilt later from the
        // general font plus the attributes.
        return new SerializableDerivedFont( deriveFont( attributes ), persistenceKey, fontData, attributes );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GeneralFontSerializer getSerializer() {
        return GENERAL_FONT_SERIALIZER;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash is computed once and reused, which relies on the font bytes and the key staying
        // unchanged after construction.
        if( hashCode != null ) {
            return hashCode;
        }
        final int prime = 31;
        int result = 1;
        result = prime * result + super.hashCode();
        result = prime * result + Arrays.hashCode( fontData );
        result = prime * result + ( ( persistenceKey == null ) ? 0 : persistenceKey.hashCode() );
        hashCode = result;
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( this == obj ) return true;
        if( obj == null || !super.equals( obj ) ) return false;
        if( getClass() != obj.getClass() ) return false;
        SerializableGeneralFont other = (SerializableGeneralFont)obj;
        if( !Arrays.equals( fontData, other.fontData ) ) return false;
        // PersistenceKey equality compares the lowercased key text and compares runtime data only
        // when both keys carry it.
        if( !persistenceKey.equals( other.persistenceKey ) ) return false;
        return true;
    }

    /**
     * Java serialization writes a SerializationProxy instead of the Font object, so only the bytes
     * and the key string go into the stream.
     */
    private Object writeReplace() {
        return new SerializationProxy( this );
    }

    public static class SerializationProxy implements Serializable {

        private @Nonnull byte[] fontData;
        private @Nonnull String keyValue;

        public SerializationProxy() {
        }

        public SerializationProxy( SerializableGeneralFont serializableGeneralFont ) {
            this.fontData = serializableGeneralFont.getFontData();
            this.keyValue = serializableGeneralFont.getPersistenceKey().keyValue();
        }

        /**
         * Rebuilds the font through the public constructor, which parses the bytes again and
         * checks the key again. Parse or IO errors surface as StreamCorruptedException carrying
         * only the message.
         */
        public Object readResolve() throws ObjectStreamException {
            try {
                return new SerializableGeneralFont( fontData, PersistenceKey.create(keyValue) );
            } catch( FontFormatException | IOException e ) {
                throw new StreamCorruptedException( e.getMessage() );
            }
        }
    }

    @Override
    public long getSizeInMemory() {
        // Counts only the font byte array: for example, a 60000-byte font reports 60000, ignoring
        // the Font object and the key.
        return fontData.length;
    }
}
